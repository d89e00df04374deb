// Stand-in for the IntelliJ platform: the application, its one UI thread (EDT) and read/write actions.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

class Application {
    /** Set by tests. */
    var isUnitTestMode = false
    val messageBus = com.intellij.util.messages.MessageBus()
    private val queue = LinkedBlockingQueue<Runnable>()
    private val edt = Thread({ while (true) queue.take().run() }, "EDT").apply { isDaemon = true; start() }

    val isDispatchThread get() = Thread.currentThread() == edt

    fun invokeLater(runnable: Runnable) = queue.put(runnable)

    /** Runs the UI events queued meanwhile until [done]; lets a blocking call on the UI thread keep serving it. */
    fun pumpUntil(done: () -> Boolean) {
        while (!done()) queue.poll(10, TimeUnit.MILLISECONDS)?.run()
    }

    internal val dispatcher = object : CoroutineDispatcher() {
        override fun isDispatchNeeded(context: CoroutineContext) = !isDispatchThread
        override fun dispatch(context: CoroutineContext, block: Runnable) = invokeLater(block)
    }
}

object ApplicationManager {
    private val application = Application()
    @JvmStatic fun getApplication() = application
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = ApplicationManager.getApplication().dispatcher

/**
 * Runs at once without a lock, unlike the platform's readAction, which takes the read lock.
 */
suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = kotlinx.coroutines.withContext(Dispatchers.EDT) { action() }
