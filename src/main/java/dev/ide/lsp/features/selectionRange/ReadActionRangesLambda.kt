/*
 * Computes a handler's language-server text ranges under a read lock for a suspending caller. The
 * suspend method passes its stored arguments to a private helper, which runs inside the read
 * action and blocks until the handler's suspending lookup returns.
 */
package dev.ide.lsp.features.selectionRange

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * Runs [LanguageServerExtendWordSelectionHandler.getLanguageServerRanges] inside a [readAction],
 * blocking cancellably until the ranges are available.
 */
internal class ReadActionRangesLambda(
    private val handler: LanguageServerExtendWordSelectionHandler,
    private val editor: Editor,
    private val element: PsiElement,
    private val offset: Int,
) {
    suspend fun runSuspend(): List<TextRange> =
        readAction { computeRangesBlocking(handler, editor, element, offset) }
}

/**
 * runBlockingCancellable lets the handler's suspending call run inside the non-suspending
 * read-action block, and stops it when the calling job is cancelled.
 */
private fun computeRangesBlocking(
    handler: LanguageServerExtendWordSelectionHandler,
    editor: Editor,
    element: PsiElement,
    offset: Int,
): List<TextRange> =
    runBlockingCancellable { handler.getLanguageServerRanges(editor, element, offset) }
