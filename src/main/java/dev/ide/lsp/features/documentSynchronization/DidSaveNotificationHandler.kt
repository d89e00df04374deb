/*
 * Forwards prebuilt didSave parameters unchanged to a server each time the instance is invoked
 * like a function.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `textDocument/didSave` to the given server. */
internal class DidSaveNotificationHandler(private val params: DidSaveTextDocumentParams) {

    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // Contents of params are set by the caller.
        server.textDocumentService.didSave(params)
    }
}
