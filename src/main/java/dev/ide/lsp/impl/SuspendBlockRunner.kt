/*
 * Adapts a plain suspend block into a coroutine-scope body and ignores the scope.
 */
package dev.ide.lsp.impl

import kotlinx.coroutines.CoroutineScope

internal class SuspendBlockRunner<T>(private val block: suspend () -> T) : suspend CoroutineScope.() -> T {
  override suspend fun invoke(scope: CoroutineScope): T = block()
}
