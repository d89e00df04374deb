package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.SymbolTag

/** The value sets that the client capabilities announce: every value the protocol defines. */
object CapabilityValueSets {
    /**
     * values() lists every constant of the lsp4j enum, so each set follows whatever that library
     * defines.
     */
    @JvmField val SYMBOL_KINDS: List<SymbolKind> = SymbolKind.values().toList()
    @JvmField val COMPLETION_ITEM_KINDS: List<CompletionItemKind> = CompletionItemKind.values().toList()
    @JvmField val SYMBOL_TAGS: List<SymbolTag> = SymbolTag.values().toList()
    @JvmField val DIAGNOSTIC_TAGS: List<DiagnosticTag> = DiagnosticTag.values().toList()
}
