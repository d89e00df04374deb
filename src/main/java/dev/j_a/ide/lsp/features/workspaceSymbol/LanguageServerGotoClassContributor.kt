/*
 * Adds language-server workspace symbols to the Go to Class popup, keeping only those whose kind
 * the server configuration's client customization accepts for that view.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.GotoClassContributor
import com.intellij.navigation.NavigationItem
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.WorkspaceSymbol

public class LanguageServerGotoClassContributor : AbstractLanguageServerChooseByNameContributor(lookupKey), GotoClassContributor {
    override fun isSuitable(configuration: LanguageServerConfiguration<*>, workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?): Boolean {
        // The kind of the newer WorkspaceSymbol form is used first, then the SymbolInformation
        // kind; if neither is given, the kind is null and showInGotoClass must handle that case.
        val kind: SymbolKind? = if (workspaceSymbol != null) workspaceSymbol.kind else symbolInformation?.kind
        return configuration.descriptor.clientCustomization.workspaceSymbolSupport.showInGotoClass(kind)
    }

    /**
     * The item's plain name serves as its qualified name, and no qualifier separator is declared
     * below.
     */
    override fun getQualifiedName(item: NavigationItem): String? = item.name

    override fun getQualifiedNameSeparator(): String? = null

    private companion object {
        private val lookupKey: String = ""
    }
}
