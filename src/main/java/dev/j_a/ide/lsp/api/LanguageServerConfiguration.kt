package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One running language server, as the features see it.
 */
interface LanguageServerConfiguration<out T : LanguageServer> {
    /**
     * The project the server runs for.
     */
    val project: Project
    /**
     * Covariant, so a configuration of any server type fits LanguageServerConfiguration<*>.
     */
    val descriptor: LanguageServerDescriptor<out T>
    /**
     * The descriptor's id plus "#" and the server's index, as "id#0".
     */
    val id: String
    /**
     * Null until initialize answers, or when the server sends no info.
     */
    val serverInfo: ServerInfo?
    val positionEncoding: PositionEncoding

    /**
     * Whether the server serves [file] with [serverFeature], statically or by a registration, and the client
     * announced [clientFeature].
     */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    /** Runs [request] against the server in the server's scope. */
    suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<T>) -> R): R

    /** Sends a notification to the server; notifications go out in the order of these calls. */
    fun sendNotification(notification: suspend (SuspendingLanguageServer<T>) -> Unit)
}
