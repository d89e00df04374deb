/*
 * Manages the project's language servers in a map from a start index to a holder. startServer
 * launches the server process and connects a JSON-RPC launcher to its standard streams. It then
 * completes the initialize handshake, and only after that stores the holder in the map.
 * stopServers removes holders from the map and shuts each one down. start, stop and restart pass
 * this manager to coroutine objects that do the work, and restart hands each old index back to
 * them. Because the map is written only after initialization, findServerConfigurations never sees
 * a server that is still in its handshake.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.kotlin.services.adapters.ClientServicesBridge
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.TimeUnit

/**
 * Starts and stops the language servers of a project; the project's [LanguageServerManager].
 */
class ServerManager(private val project: Project) : LanguageServerManager() {
    /**
     * Sorted by start index, so the largest key gives the next free index; it is safe to read
     * while servers start and stop concurrently.
     */
    private val servers = ConcurrentSkipListMap<Int, LanguageServerHolder<LanguageServer>>()

    override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        servers.values.filter(predicate)

    /**
     * The next index is one more than the largest in use, or 0 when no server runs. With keys 0
     * and 3 the new server gets 4; gaps left by stopped servers are never refilled.
     */
    override suspend fun start(descriptor: LanguageServerDescriptor<*>) =
        ServerStartCoroutine(this, ServerHandle(descriptor), (servers.keys.maxOrNull() ?: -1) + 1)()

    override suspend fun stop() = ServerStopCoroutine(this, servers.values.toList())()

    override suspend fun restart() {
        // The snapshot is taken before stopping, because stopping removes the entries that the
        // restart loop needs for each descriptor and index.
        val running = servers.toMap()
        ServerRestartCoroutine(this, running.values.toList())()
        running.forEach { (index, server) -> ServerStartCoroutine(this, ServerHandle(server.descriptor), index)() }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun startServer(handle: ServerHandle, descriptor: LanguageServerDescriptor<*>, serverIndex: Int) {
        // Unchecked cast, so the launcher and holder can be typed to the plain LanguageServer
        // interface.
        descriptor as LanguageServerDescriptor<LanguageServer>
        val process = descriptor.startServerProcess(project)
        val capabilities = ClientCapabilityBuilder.buildClientCapabilities()
        val client = LanguageClientImpl(project, handle.descriptor(), IntWorkDoneSequence(), capabilities)
        // SupervisorJob keeps one failed child from cancelling the rest of the scope. stopServers
        // cancels this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val launcher = Launcher.Builder<LanguageServer>()
            .setLocalService(ClientServicesBridge(client, scope))
            .setRemoteInterface(descriptor.serverInterface)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .create()
        // The launcher listens before initialize is sent so that the reply, and any server message
        // sent before it, can be read.
        launcher.startListening()
        val holder = LanguageServerHolder(
            project, descriptor, "${descriptor.id}#$serverIndex", process, client, capabilities,
            SuspendingLanguageServer(launcher.remoteProxy), scope,
        )
        // The holder is set on the client before the handshake, because the client can already
        // receive server messages from this point.
        client.setServer(holder)
        client.setConfiguration(holder)

        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            clientInfo = ClientInfo("lsp-client")
            this.capabilities = capabilities
            initializationOptions = descriptor.initializationOptions
            workspaceFolders = client.getWorkspaceFolders()
            // The root URI is the first workspace folder, or null when the project has none.
            rootUri = workspaceFolders.firstOrNull()?.uri
        }
        // The handshake's result replaces the holder's capabilities with the server's own.
        val result = launcher.remoteProxy.initialize(params).await()
        holder.capabilities = result.capabilities
        holder.serverInfo = result.serverInfo
        launcher.remoteProxy.initialized(InitializedParams())
        // The server appears in the map only after it has been told it is initialized.
        servers[serverIndex] = holder

        val listeners = ServerListeners(project, holder)
        // Listeners are registered on the EDT, and each file already open in an editor is sent to
        // the server as opened.
        withContext(Dispatchers.EDT) {
            listeners.register(params.workspaceFolders)
            FileEditorManager.getInstance(project).openFiles.forEach(listeners::didOpen)
        }
    }

    suspend fun stopServers(servers: List<ServerRef<LanguageServer>>) {
        for (server in servers) {
            // The entry is removed first, so lookups stop returning this server while it shuts
            // down.
            this.servers.values.remove(server)
            // Waits at most 5000 ms for the shutdown reply; on timeout, exit is sent anyway.
            withTimeoutOrNull(5000) {
                server.server.server.shutdown().await()
            }
            server.server.server.exit()
            server.client.resetProgress()
            server.scope.cancel()
            // The process has 5 seconds to end by itself before it is destroyed.
            if (!server.process.waitFor(5, TimeUnit.SECONDS)) server.process.destroy()
        }
    }
}
