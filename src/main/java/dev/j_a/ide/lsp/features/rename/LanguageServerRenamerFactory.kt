/*
 * Offers a renamer only when some running server can rename, or give linked editing ranges for,
 * the context's file, and the client announces that feature as well. A single choosing renamer,
 * given the whole data context, is returned however many servers qualify.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.RenamerFactory
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures

/** Gives the IDE a [LanguageServerChoosingRenamer] where a running server renames or links the file's ranges. */
class LanguageServerRenamerFactory : RenamerFactory {
    override fun createRenamers(dataContext: DataContext): Collection<Renamer> {
        // Without a project or a file in the context, no renamer is offered.
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return emptyList()
        val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return emptyList()
        val servers = LanguageServerManager.getInstance(project).findServerConfigurations {
            // Either feature qualifies a server, but only if both server and client support that
            // same feature.
            it.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename) ||
                it.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
        }
        return if (servers.isEmpty()) emptyList() else listOf(LanguageServerChoosingRenamer(dataContext))
    }
}
