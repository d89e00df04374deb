package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Hands [servers] to [manager] to be stopped; does the same work as [ServerStopCoroutine].
 */
internal class ServerRestartCoroutine(
    private val manager: ServerManager,
    private val servers: List<ServerRef<LanguageServer>>,
) {
    suspend operator fun invoke() {
        manager.stopServers(servers)
    }
}
