package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

/**
 * Hands [servers] to [manager] to be stopped.
 */
internal class ServerStopCoroutine(
    private val manager: ServerManager,
    private val servers: List<ServerRef<LanguageServer>>,
) {
    suspend operator fun invoke() {
        manager.stopServers(servers)
    }
}
