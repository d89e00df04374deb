package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/** A server that [ServerManager] started, to be stopped by it. */
typealias ServerRef<T> = LanguageServerHolder<T>

/** The slot of a server that [ServerManager] starts, and starts again on restart. */
class ServerHandle(private val descriptor: LanguageServerDescriptor<*>) {
    fun descriptor() = descriptor
}

/**
 * One running language server: its process, its client, its scope and what it announced.
 */
class LanguageServerHolder<out T : LanguageServer>(
    override val project: Project,
    override val descriptor: LanguageServerDescriptor<out T>,
    override val id: String,
    val process: Process,
    val client: LanguageClientImpl,
    private val clientCapabilities: ClientCapabilities,
    val server: SuspendingLanguageServer<T>,
    val scope: CoroutineScope,
) : LanguageServerConfiguration<T> {
    /**
     * Empty until replaced. Until then only dynamic registrations can make a feature supported.
     */
    var capabilities = ServerCapabilities()
    override var serverInfo: ServerInfo? = null
    override val positionEncoding = PositionEncoding

    /** Lives as long as the server: what it registers goes with it. */
    val disposable = Disposer.newDisposable()

    /** The requests awaiting partial results, by their partial result token. */
    val sessions = ConcurrentHashMap<Either<String, Int>, PartialResultSession>()

    init {
        scope.launch(block = DisposableCanceller(AtomicReference(disposable)))
    }

    /**
     * A document feature also needs the descriptor to accept the file. A client feature, if given,
     * must be announced. The server must support the feature statically or have registered it
     * dynamically.
     */
    override fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        (!serverFeature.forDocuments || descriptor.isSupported(file)) && (clientFeature == null || clientCapabilities.contains(clientFeature)) &&
            (serverFeature.isSupported(capabilities, file) ||
                client.capabilitiesStore.registrations(serverFeature.method).any { serverFeature.isRegisteredFor(it.registerOptions, file) })

    override suspend fun <R> sendRequestAsync(request: suspend (SuspendingLanguageServer<T>) -> R): R =
        scope.async(block = SuspendBlockRunner { request(server) }).await()

    override fun sendNotification(notification: suspend (SuspendingLanguageServer<T>) -> Unit) {
        // UNDISPATCHED starts the block at once in the calling thread, so notifications begin in
        // call order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { notification(server) }
    }

    /**
     * Sends [request] with a partial result token; [onPartialResult] gets each partial result that arrives before
     * the answer, which is returned.
     */
    suspend fun <R> requestWithPartialResults(
        params: PartialResultParams,
        onPartialResult: (JsonArray) -> Unit,
        request: suspend (SuspendingLanguageServer<T>, PartialResultParams) -> R,
    ): R {
        val token = Either.forRight<String, Int>(client.workDoneSequence.next())
        // This changes the caller's params object.
        params.partialResultToken = token
        val session = PartialResultSession(CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined))
        // Registered before the request goes out, so results that arrive early find their session.
        sessions[token] = session
        try {
            return coroutineScope {
                // Delivers results in arrival order and ends when the channel is closed.
                val partialResults = launch { for (result in session.results) onPartialResult(result) }
                val answer = async {
                    var answer: R? = null
                    PartialResultSender({ answer = request(server, it) }, params, session.results)()
                    // Skipped if the request fails. The failing async then cancels this scope, and
                    // the consumer with it.
                    session.finishPartialResults()
                    answer
                }
                // Every partial result is delivered before the answer is returned.
                partialResults.join()
                @Suppress("UNCHECKED_CAST")
                answer.await() as R
            }
        } finally {
            // Removed whether the request answered, failed or was cancelled.
            sessions.remove(token)
        }
    }

    fun cancelProgress(token: Either<String, Int>) = server.server.cancelProgress(WorkDoneProgressCancelParams(token))

    /** Partial results of one request, in the order they came; closed when the last came or the request failed. */
    class PartialResultSession(val scope: CoroutineScope) {
        // Unlimited, so addPartialResult never suspends the sender.
        val results = Channel<JsonArray>(Channel.UNLIMITED)

        suspend fun addPartialResult(result: JsonArray) = results.send(result)

        fun finishPartialResults() = results.close()
    }
}
