/*
 * Adds language-server workspace symbols to the Go to Symbol popup, filtering each one by its
 * symbol kind through the configuration's showInGotoSymbol rule.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.WorkspaceSymbol

public class LanguageServerGotoSymbolContributor : AbstractLanguageServerChooseByNameContributor(lookupKey) {
    override fun isSuitable(configuration: LanguageServerConfiguration<*>, workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?): Boolean {
        // Picks the kind the same way as the class contributor: the WorkspaceSymbol kind first,
        // then SymbolInformation, otherwise null.
        val kind: SymbolKind? = if (workspaceSymbol != null) workspaceSymbol.kind else symbolInformation?.kind
        return configuration.descriptor.clientCustomization.workspaceSymbolSupport.showInGotoSymbol(kind)
    }

    private companion object {
        private val lookupKey: String = ""
    }
}
