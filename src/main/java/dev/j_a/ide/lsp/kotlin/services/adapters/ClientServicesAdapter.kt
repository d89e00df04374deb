/*
 * Connects lsp4j's future-based client interface to a suspending one. The launcher calls
 * ClientServicesBridge, which turns each server request into a future completed by a coroutine in
 * the given scope. Notifications are handed on without a reply. Coroutines start undispatched, so
 * each handler runs on the thread that read the message up to its first suspension. Blocking work
 * in a handler before it suspends therefore holds up the reading of later messages.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The client side of the protocol, with suspend functions where an answer may take a while.
 */
interface ClientServicesAdapter {
    /**
     * Its response goes back to the server, which reads from it whether the edit was applied.
     */
    suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    /**
     * Not suspending: the bridge calls this, notifyProgress and logTrace directly on the reading
     * thread, outside any coroutine.
     */
    fun telemetryEvent(`object`: Any?)
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    suspend fun getWorkspaceFolders(): List<WorkspaceFolder>
    suspend fun getConfiguration(params: ConfigurationParams): List<Any?>
    suspend fun createProgress(params: WorkDoneProgressCreateParams)
    fun notifyProgress(params: ProgressParams)
    fun logTrace(params: LogTraceParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    /**
     * Answers the server's inline-value refresh; the bridge routes lsp4j's refreshInlineValues
     * here.
     */
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * lsp4j's [LanguageClient], handed to the launcher, answering through [client] in [scope]. Each message starts on
 * the thread that reads it, so that messages take effect in the order they came.
 */
class ClientServicesBridge(private val client: ClientServicesAdapter, private val scope: CoroutineScope) : LanguageClient {
    /**
     * scope.future completes the returned future with the block's result, or exceptionally when
     * the block throws. UNDISPATCHED keeps the block's start on the calling thread.
     */
    private fun <R> answer(block: suspend () -> R): CompletableFuture<R> = scope.future(start = CoroutineStart.UNDISPATCHED) { block() }
    /**
     * For requests whose protocol result is void: the future completes with null once the block
     * returns.
     */
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = answer { block(); null }
    /**
     * For notifications: the coroutine starts the same way, but its future is dropped because the
     * server expects no reply.
     */
    private fun take(block: suspend () -> Unit) = done(block).let {}

    /**
     * Requests with a result use answer, so the server receives whatever the adapter returns.
     */
    override fun applyEdit(params: ApplyWorkspaceEditParams) = answer { client.applyWorkspaceEdit(params) }
    /**
     * Registration replies only after the adapter has handled it, so a capability check made after
     * get() already sees the change, as CoreTest relies on.
     */
    override fun registerCapability(params: RegistrationParams) = done { client.registerCapabilities(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { client.unregisterCapabilities(params) }
    override fun telemetryEvent(`object`: Any?) = client.telemetryEvent(`object`)
    /**
     * Notifications go through take and return Unit.
     */
    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = take { client.publishDiagnostics(diagnostics) }
    override fun showMessage(messageParams: MessageParams) = take { client.showMessage(messageParams) }
    override fun showMessageRequest(requestParams: ShowMessageRequestParams) = answer { client.showMessageRequest(requestParams) }
    override fun showDocument(params: ShowDocumentParams) = answer { client.showDocument(params) }
    override fun logMessage(message: MessageParams) = take { client.logMessage(message) }
    override fun workspaceFolders() = answer { client.getWorkspaceFolders() }
    override fun configuration(configurationParams: ConfigurationParams) = answer { client.getConfiguration(configurationParams) }
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { client.createProgress(params) }
    override fun notifyProgress(params: ProgressParams) = client.notifyProgress(params)
    override fun logTrace(params: LogTraceParams) = client.logTrace(params)
    override fun refreshSemanticTokens() = done { client.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { client.refreshCodeLenses() }
    override fun refreshInlayHints() = done { client.refreshInlayHints() }
    override fun refreshInlineValues() = done { client.refreshInlayValues() }
    override fun refreshDiagnostics() = done { client.refreshWorkspaceDiagnostics() }
}
