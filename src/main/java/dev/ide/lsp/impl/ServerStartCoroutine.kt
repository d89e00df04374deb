package dev.ide.lsp.impl

/**
 * Starts [server] through [manager] with the server's descriptor and the given index.
 */
internal class ServerStartCoroutine(
    private val manager: ServerManager,
    private val server: ServerHandle,
    private val serverIndex: Int,
) {
    suspend operator fun invoke() {
        val descriptor = server.descriptor()
        manager.startServer(server, descriptor, serverIndex)
    }
}
