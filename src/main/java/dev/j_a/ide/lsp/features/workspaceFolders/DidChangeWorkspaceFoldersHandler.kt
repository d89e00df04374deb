/*
 * Wraps one workspace-folder change event and, when invoked with a server, sends it to that server
 * as a didChangeWorkspaceFolders notification through its workspace service.
 */
package dev.j_a.ide.lsp.features.workspaceFolders

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWorkspaceFoldersParams
import org.eclipse.lsp4j.WorkspaceFoldersChangeEvent
import org.eclipse.lsp4j.services.LanguageServer

internal class DidChangeWorkspaceFoldersHandler(
    private val event: WorkspaceFoldersChangeEvent,
) {
    public suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>) {
        server.workspaceService.didChangeWorkspaceFolders(DidChangeWorkspaceFoldersParams(event))
    }
}
