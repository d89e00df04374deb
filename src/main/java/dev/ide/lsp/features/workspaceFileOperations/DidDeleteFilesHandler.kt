/*
 * Sends deleted files to the language server as one didDeleteFiles notification, called like a
 * function through the suspending invoke operator.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete

internal object DidDeleteFilesHandler {
    suspend operator fun invoke(
        languageServer: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileDelete>,
    ) {
        // The list is not filtered here, so an empty list is still wrapped and sent.
        languageServer.workspaceService.didDeleteFiles(DeleteFilesParams(files))
    }
}
