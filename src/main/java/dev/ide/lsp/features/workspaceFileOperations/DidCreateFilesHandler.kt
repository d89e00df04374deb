/*
 * Sends created files to the language server as one didCreateFiles notification, called like a
 * function through the suspending invoke operator.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate

internal object DidCreateFilesHandler {
    suspend operator fun invoke(
        languageServer: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileCreate>,
    ) {
        // The list is not filtered here, so an empty list is still wrapped and sent.
        languageServer.workspaceService.didCreateFiles(CreateFilesParams(files))
    }
}
