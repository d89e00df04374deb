/*
 * Sends renamed files, each pairing an old and a new URI, to the language server as one
 * didRenameFiles notification, called like a function.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

internal object DidRenameFilesHandler {
    suspend operator fun invoke(
        languageServer: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileRename>,
    ) {
        // The list is not filtered here, so an empty list is still wrapped and sent.
        languageServer.workspaceService.didRenameFiles(RenameFilesParams(files))
    }
}
