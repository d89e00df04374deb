/*
 * A coroutine body that asks the language client to refresh editors, giving a workspace edit as
 * the reason.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import kotlinx.coroutines.CoroutineScope

internal class RefreshEditorTask(private val client: LanguageClientImpl) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) { client.requestRefresh(LanguageServerRefreshListener.EditorRefreshReason.WorkspaceEdit) }
}
