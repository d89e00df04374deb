package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.services.LanguageServer

/** Sends an empty `workspace/didChangeWatchedFiles` notification to the given server. */
private class DidChangeWatchedFilesNotifier {

    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams())
    }
}
