// Stand-in for the IntelliJ platform: disposables and text ranges.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

object Disposer {
    private val children = ConcurrentHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic fun newDisposable(): Disposable = object : Disposable {}

    @JvmStatic fun register(parent: Disposable, child: Disposable) {
        children.computeIfAbsent(parent) { java.util.concurrent.CopyOnWriteArrayList() }.add(child)
    }

    @JvmStatic fun dispose(disposable: Disposable) {
        // Children are disposed in registration order here; the platform disposes the last
        // registered first.
        children.remove(disposable)?.forEach { dispose(it) }
        disposable.dispose()
    }
}

data class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    fun substring(text: String) = text.substring(startOffset, endOffset)
}
