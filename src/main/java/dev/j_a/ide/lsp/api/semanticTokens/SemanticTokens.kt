package dev.j_a.ide.lsp.api.semanticTokens

/** The semantic token types that the client knows: those of the protocol. */
object SemanticTokenTypes {
    /**
     * The names are read from the protocol's constants, not listed by hand.
     */
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenTypes::class.java)
}

/** The semantic token modifiers that the client knows: those of the protocol. */
object SemanticTokenModifiers {
    @JvmStatic
    fun registeredNames(): List<String> = constants(org.eclipse.lsp4j.SemanticTokenModifiers::class.java)
}

/**
 * Every public String constant of [type]; Java does not specify the order in which reflection
 * lists fields.
 */
private fun constants(type: Class<*>) = type.fields.filter { it.type == String::class.java }.map { it.get(null) as String }
