/*
 * Answers extend-selection requests from language servers that support selectionRange for the
 * element's file. The servers are tried in order, and the first to return a range supplies the
 * whole chain. That chain is walked from the innermost range through its parents and converted to
 * editor text ranges, innermost first.
 */
package dev.ide.lsp.features.selectionRange

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

/**
 * Extends the selection through the selection ranges of the first language server that answers, innermost first.
 */
class LanguageServerExtendWordSelectionHandler : ExtendWordSelectionHandler {
    /**
     * Selection is offered only when at least one server supports selectionRange for the element's
     * file.
     */
    override fun canSelect(e: PsiElement) = servers(e).isNotEmpty()

    /**
     * Blocks, cancellably, on the suspending lookup that `ReadActionRangesLambda` runs.
     */
    override fun select(e: PsiElement, editorText: CharSequence, cursorOffset: Int, editor: Editor): List<TextRange> =
        runBlockingCancellable { ReadActionRangesLambda(this@LanguageServerExtendWordSelectionHandler, editor, e, cursorOffset).runSuspend() }

    private fun servers(element: PsiElement) = LanguageServerManager.getInstance(element.containingFile.project)
        .findServerConfigurations { it.isSupported(element.containingFile.virtualFile, ServerFeatures.TextDocument.selectionRange, null) }

    suspend fun getLanguageServerRanges(editor: Editor, element: PsiElement, offset: Int): List<TextRange> {
        val identifier = DocumentUri.of(element.containingFile.virtualFile).asIdentifier()
        for (configuration in servers(element)) {
            // Only the first returned selection range is used; a server returning none is skipped
            // and the next one is tried.
            val innermost = PositionRequestLambda(configuration, editor, offset, identifier).runSuspend().firstOrNull() ?: continue
            // Follows `parent` links until null and converts each range with this server's
            // encoding, so the list runs from innermost to outermost.
            return generateSequence(innermost) { it.parent }.map { rangeToTextRange(configuration.positionEncoding, editor.document, it.range) }.toList()
        }
        // No server answered, so nothing is added to the selection.
        return emptyList()
    }
}
