/*
 * Wraps an lsp4j server so that callers use suspend functions instead of futures. Notifications
 * pass straight through and return at once. Each request suspends on lsp4j's future, and a failed
 * future rethrows its exception in the caller. Requests that answer with a list turn a null answer
 * into an empty list, while the others hand null on to the caller.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The lsp4j [server] seen through suspend functions: each request awaits lsp4j's future.
 */
class SuspendingLanguageServer<out T : LanguageServer>(val server: T) {
    /**
     * Built once at construction from the server's services and reused for every call.
     */
    val textDocumentService = TextDocumentService(server.textDocumentService)
    val workspaceService = WorkspaceService(server.workspaceService)

    class TextDocumentService(private val service: org.eclipse.lsp4j.services.TextDocumentService) {
        // Notifications are plain calls with no answer to wait for.
        fun didOpen(params: DidOpenTextDocumentParams) = service.didOpen(params)
        fun didChange(params: DidChangeTextDocumentParams) = service.didChange(params)
        fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)
        fun didSave(params: DidSaveTextDocumentParams) = service.didSave(params)

        // orEmpty makes a null answer an empty list, so callers need no null check.
        suspend fun codeAction(params: CodeActionParams) = service.codeAction(params).await().orEmpty()
        suspend fun selectionRange(params: SelectionRangeParams) = service.selectionRange(params).await().orEmpty()
        // Returned as lsp4j gives it, null included, for the caller to pick among the result
        // forms.
        suspend fun prepareRename(params: PrepareRenameParams) = service.prepareRename(params).await()
        suspend fun rename(params: RenameParams): WorkspaceEdit? = service.rename(params).await()
        suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? = service.linkedEditingRange(params).await()
        suspend fun documentSymbol(params: DocumentSymbolParams) = service.documentSymbol(params).await().orEmpty()
    }

    class WorkspaceService(private val service: org.eclipse.lsp4j.services.WorkspaceService) {
        fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = service.didChangeWatchedFiles(params)
        fun didCreateFiles(params: CreateFilesParams) = service.didCreateFiles(params)
        fun didDeleteFiles(params: DeleteFilesParams) = service.didDeleteFiles(params)
        fun didRenameFiles(params: RenameFilesParams) = service.didRenameFiles(params)
        fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) = service.didChangeWorkspaceFolders(params)

        suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit? = service.willCreateFiles(params).await()
        suspend fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): WorkspaceSymbol? = service.resolveWorkspaceSymbol(symbol).await()
        /**
         * The answer, null or an Either of SymbolInformation and WorkspaceSymbol lists, is
         * returned as it is.
         */
        suspend fun symbol(params: WorkspaceSymbolParams) = service.symbol(params).await()
        suspend fun executeCommand(params: ExecuteCommandParams): Any? = service.executeCommand(params).await()
    }
}
