/*
 * Runs a scripted language server inside the test JVM, acting as the server, the text document
 * service and the workspace service at once. Its inner Descriptor hands the client a fake process
 * whose streams are one end of a loopback socket; an lsp4j launcher bound to this peer serves the
 * other end. Tests set the var fields before the request they shape arrives. Every notification
 * except configuration changes and exit, and the initialize and executeCommand requests, are
 * appended to [received] in arrival order for later checks with [all].
 */
package dev.ide.lsp

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.*
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A small language server for what typescript-language-server doesn't offer: it keeps each message it gets in
 * [received] and answers as its fields say.
 */
class Peer(val capabilities: ServerCapabilities = ServerCapabilities()) : LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
    /**
     * Set by connect() when the launcher starts, before it listens; symbol() needs it for progress
     * notifications.
     */
    lateinit var client: LanguageClient
    /**
     * Appended on lsp4j's listener thread while tests read it. willCreateFiles, codeAction,
     * symbol, rename and shutdown are not recorded.
     */
    val received = CopyOnWriteArrayList<Any>()
    /**
     * Null, the default, answers willCreateFiles with no edit.
     */
    var willCreateEdit: WorkspaceEdit? = null
    var symbols: List<WorkspaceSymbol> = emptyList()
    /**
     * Each inner list goes to the client as one progress notification, before symbol() gives its
     * final answer.
     */
    var partialSymbols: List<List<WorkspaceSymbol>> = emptyList()
    var resolvedRange: Range? = null
    var codeActions: List<Either<Command, CodeAction>> = emptyList()

    /**
     * Picks the recorded messages of one type in arrival order, for example
     * all<DidOpenTextDocumentParams>() for every open.
     */
    inline fun <reified T> all() = received.filterIsInstance<T>()

    override fun connect(client: LanguageClient) { this.client = client }
    /**
     * The client only sees the features listed in the capabilities that were passed to the
     * constructor.
     */
    override fun initialize(params: InitializeParams) = completedFuture(InitializeResult(capabilities)).also { received.add(params) }
    override fun shutdown(): CompletableFuture<Any> = completedFuture(null)
    override fun exit() {}
    override fun cancelProgress(params: WorkDoneProgressCancelParams) { received.add(params) }
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this

    override fun didOpen(params: DidOpenTextDocumentParams) { received.add(params) }
    override fun didChange(params: DidChangeTextDocumentParams) { received.add(params) }
    override fun didClose(params: DidCloseTextDocumentParams) { received.add(params) }
    override fun didSave(params: DidSaveTextDocumentParams) { received.add(params) }
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) { received.add(params) }
    override fun didChangeWorkspaceFolders(params: DidChangeWorkspaceFoldersParams) { received.add(params) }
    override fun didCreateFiles(params: CreateFilesParams) { received.add(params) }
    override fun didDeleteFiles(params: DeleteFilesParams) { received.add(params) }
    override fun didRenameFiles(params: RenameFilesParams) { received.add(params) }
    override fun willCreateFiles(params: CreateFilesParams) = completedFuture(willCreateEdit)
    override fun codeAction(params: CodeActionParams) = completedFuture(codeActions)
    override fun executeCommand(params: ExecuteCommandParams) = completedFuture<Any>(null).also { received.add(params) }

    /**
     * Every rename fails with error code -32803, the protocol's RequestFailed, and a fixed
     * message.
     */
    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> =
        CompletableFuture.failedFuture(org.eclipse.lsp4j.jsonrpc.ResponseErrorException(org.eclipse.lsp4j.jsonrpc.messages.ResponseError(-32803, "<no> rename", null)))

    /**
     * Partial results go out first, under the client's partial-result token. For example,
     * partialSymbols [[a], [b]] with empty symbols sends two progress notifications and then fails
     * with "no symbols".
     */
    override fun symbol(params: WorkspaceSymbolParams): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
        partialSymbols.forEach { client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(it))) }
        if (symbols.isEmpty()) return CompletableFuture.failedFuture(IllegalStateException("no symbols"))
        return completedFuture(Either.forRight(symbols))
    }

    /**
     * Keeps the name and kind and replaces the URI-only location with a full Location at
     * [resolvedRange]. It reads the incoming location as its right, URI-only form.
     */
    override fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): CompletableFuture<WorkspaceSymbol> =
        completedFuture(WorkspaceSymbol(symbol.name, symbol.kind, Either.forLeft(Location(symbol.location.right.uri, resolvedRange))))

    /** Hands in this peer as a plug-in would its server, connected through a loopback socket. */
    inner class Descriptor : LanguageServerDescriptor<LanguageServer>("peer", LanguageServer::class.java) {
        // Every file is sent to this server, with language id "text".
        override fun isSupported(file: VirtualFile) = true
        override fun getLanguageId(file: VirtualFile) = "text"
        override val clientCustomization = object : ClientCustomization() {
            override val windowUserInterfaceSupport = object : ClientWindowUserInterfaceSupport() {
                // Info messages become notifications; other types keep the base class's choice.
                override fun getMessageType(params: MessageParams) =
                    if (params.type == MessageType.Info) MessageDisplayType.Notification else super.getMessageType(params)
            }
        }

        override fun startServerProcess(project: Project): Process {
            // Port 0 lets the system pick a free port; the backlog of one on the loopback address
            // is enough for the single connection.
            val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            // accept() blocks, so it runs on its own daemon thread while this thread connects; the
            // daemon thread does not keep the JVM alive.
            thread(isDaemon = true) {
                val socket = listener.accept()
                LSPLauncher.createServerLauncher(this@Peer, socket.getInputStream(), socket.getOutputStream()).also {
                    connect(it.remoteProxy)
                    it.startListening()
                }
            }
            // This connect completes through the backlog even if accept() has not run yet, so the
            // order of the two threads does not matter.
            val socket = Socket(listener.inetAddress, listener.localPort)
            // The client writes to the peer through getOutputStream and reads its answers from
            // getInputStream. waitFor and exitValue report a finished process at once, so closing
            // the socket in destroy is what ends the connection.
            return object : Process() {
                override fun getOutputStream() = socket.getOutputStream()
                override fun getInputStream() = socket.getInputStream()
                override fun getErrorStream() = java.io.InputStream.nullInputStream()
                override fun waitFor() = 0
                override fun waitFor(timeout: Long, unit: TimeUnit) = true
                override fun exitValue() = 0
                override fun destroy() = socket.close()
            }
        }
    }
}
