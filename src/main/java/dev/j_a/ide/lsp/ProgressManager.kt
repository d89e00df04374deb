package dev.j_a.ide.lsp

import com.intellij.openapi.progress.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows a server's work-done progress as background progress in the IDE; cancelling one there hands its token to
 * [cancelDispatcher], which tells the server.
 */
class ProgressManager(private val project: Project, private val cancelDispatcher: (Either<String, Int>) -> Unit) {
    /**
     * One indicator per token; a token begun twice keeps only the later one.
     */
    private val indicators = ConcurrentHashMap<Either<String, Int>, BackgroundableProcessIndicator>()

    /** The server made [token] ahead of its progress; the progress shows from its begin on. */
    @Suppress("UNUSED_PARAMETER")
    fun create(token: Either<String, Int>) {
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val indicator = object : BackgroundableProcessIndicator(project, title, cancellable) {
            override fun cancel() {
                super.cancel()
                // The server is told only if the indicator ends up cancelled.
                if (isCanceled) this@ProgressManager.cancel(token)
            }
        }
        indicators[token] = indicator
        indicator.start()
        // The protocol's percentage 0–100 becomes a fraction: 40 gives 0.4.
        indicator.update(message, percentage?.let { it / 100.0 })
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        val indicator = indicators[token] ?: return
        // An unknown token is ignored; a missing message or percentage keeps what is shown.
        indicator.update(message ?: indicator.text, percentage?.let { it / 100.0 } ?: indicator.fraction)
    }

    fun end(token: Either<String, Int>, message: String?) {
        // Removing first makes a second end of the token do nothing.
        indicators.remove(token)?.run {
            update(message ?: text, fraction)
            stop()
        }
    }

    /** The progress [token] was cancelled in the IDE: it ends there and the server is told. */
    fun cancel(token: Either<String, Int>) {
        // Removing first means cancelling an ended or already cancelled token tells the server
        // nothing.
        indicators.remove(token)?.let {
            it.stop()
            cancelDispatcher(token)
        }
    }

    /** Ends every progress, as when the server stops. */
    fun reset() {
        // Unlike cancel, this tells the server nothing.
        indicators.values.forEach { it.stop() }
        indicators.clear()
    }
}
