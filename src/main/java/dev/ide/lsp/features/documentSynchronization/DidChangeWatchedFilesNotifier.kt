/*
 * Holds a list of watched-file events and, when the instance is invoked with a server, suspends
 * while forwarding them in a single workspace notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

/** Sends the watched file [changes] to the given server as `workspace/didChangeWatchedFiles`. */
internal class DidChangeWatchedFilesNotifier(private val changes: List<FileEvent>) {

    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // The whole list goes out in one params object.
        server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(changes))
    }
}
