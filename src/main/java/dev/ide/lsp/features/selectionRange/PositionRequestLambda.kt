package dev.ide.lsp.features.selectionRange

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.TextDocumentIdentifier

/**
 * Runs the `textDocument/selectionRange` request inside a suspending context.
 *
 * The LSP [Position] for [offset] is computed inside [readAction], then the request
 * is sent to the language server with that position.
 */
internal class PositionRequestLambda(
    private val configuration: LanguageServerConfiguration<*>,
    private val editor: Editor,
    private val offset: Int,
    private val identifier: TextDocumentIdentifier,
) {
    suspend fun runSuspend(): List<SelectionRange> {
        val position: Position = readAction { toPosition(configuration, editor, offset) }
        return configuration.sendRequestAsync { server ->
            server.textDocumentService.selectionRange(SelectionRangeParams(identifier, listOf(position)))
        }
    }
}

private fun toPosition(configuration: LanguageServerConfiguration<*>, editor: Editor, offset: Int): Position =
    configuration.positionEncoding.toPosition(editor.document, offset)
