// Stand-in for the IntelliJ platform: blocking calls and background progress, shown by printing it.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plain runBlocking here; the platform's version also ends when the progress is cancelled.
 */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

/** A progress in the status bar; the user may cancel it where it is cancellable. */
open class BackgroundableProcessIndicator(val project: Project, val title: String, val cancellable: Boolean) {
    var text: String? = null
    var fraction: Double? = null
    var isCanceled = false
        private set

    fun start() { running.add(this); show("started") }
    fun update(text: String?, fraction: Double?) { this.text = text; this.fraction = fraction; show("") }
    fun stop() { if (running.remove(this)) show("done") }
    open fun cancel() { if (cancellable) isCanceled = true }

    private fun show(state: String) =
        com.intellij.openapi.ui.Messages.output.println("[progress] $title${text?.let { ": $it" } ?: ""}${fraction?.let { " ${(it * 100).toInt()}%" } ?: ""} $state".trimEnd())

    companion object {
        /** The progresses that the status bar shows now. */
        val running = CopyOnWriteArrayList<BackgroundableProcessIndicator>()
    }
}
