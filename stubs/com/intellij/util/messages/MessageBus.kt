// Stand-in for the IntelliJ platform: a message bus that delivers each call to every subscriber of a topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

/**
 * Each bus stands alone: unlike the platform, a project's bus gets nothing published on the
 * application bus.
 */
class MessageBus {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            subscribers.filter { it.first == topic }.forEach {
                try {
                    method.invoke(it.second, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        } as L

    fun connect(parent: Disposable? = null) = MessageBusConnection().also { if (parent != null) Disposer.register(parent, it) }

    inner class MessageBusConnection : Disposable {
        private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

        fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            val subscriber = topic to handler
            mine.add(subscriber)
            subscribers.add(subscriber)
        }

        override fun dispose() = subscribers.removeAll(mine).let {}
    }
}
