/*
 * A coroutine body that suspends until its job is cancelled, then disposes the held Disposable.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal class DisposableCanceller(private val disposableRef: AtomicReference<Disposable>) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      awaitCancellation()
    }
    finally {
      // getAndSet(null) clears the reference first, so a second run finds null and disposes
      // nothing.
      disposableRef.getAndSet(null)?.let { Disposer.dispose(it) }
    }
  }
}
