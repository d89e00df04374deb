/*
 * Holds a versioned document identifier and its content change events, and sends them as one
 * didChange notification whenever the instance is invoked like a function with a server.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/** Sends `textDocument/didChange` to the given server. */
internal class DidChangeTextDocumentNotifier(
    private val identifier: VersionedTextDocumentIdentifier,
    private val changes: List<TextDocumentContentChangeEvent>,
) {
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        // Every invocation reuses the stored identifier and list, so a repeated call resends the
        // same version.
        server.textDocumentService.didChange(DidChangeTextDocumentParams(identifier, changes))
    }
}
