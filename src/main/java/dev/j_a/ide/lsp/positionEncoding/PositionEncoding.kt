package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** Positions counted in UTF-16 code units, as the IDE's documents count offsets. */
object PositionEncoding {
    fun toPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        return Position(line, offset - document.getLineStartOffset(line))
    }

    /** The offset of [position], kept inside its line and the document. */
    fun toOffset(document: Document, position: Position): Int {
        // A line past the last one maps to the document's end.
        if (position.line >= document.lineCount) return document.textLength
        val start = document.getLineStartOffset(position.line)
        // A character past the line's end stops at that end, before the break. Position(0, 7) in
        // "ab\ncd" gives 2.
        return minOf(start + position.character, document.getLineEndOffset(position.line))
    }
}

/**
 * Both ends are clamped alike, so a range wholly past the end becomes empty at the document's end.
 */
fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range): TextRange =
    TextRange(encoding.toOffset(document, range.start), encoding.toOffset(document, range.end))
