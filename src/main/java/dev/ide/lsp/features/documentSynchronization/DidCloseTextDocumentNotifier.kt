/*
 * Holds a closed document's URI; invoking the instance with a server converts it to an identifier
 * and sends the close notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `textDocument/didClose` to the given server. */
internal class DidCloseTextDocumentNotifier(private val uri: DocumentUri) {
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // The conversion runs on each call, not at construction.
        val identifier = uri.asIdentifier()
        server.textDocumentService.didClose(DidCloseTextDocumentParams(identifier))
    }
}
