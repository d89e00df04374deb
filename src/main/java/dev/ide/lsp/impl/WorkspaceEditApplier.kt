/*
 * Applies a workspace edit to the IDE. The plain map of text edits is used only when the edit has
 * no document changes; otherwise each change is applied in list order. Text edits go to the file's
 * document. Create, rename and delete operations act on the virtual files, using NIO only to
 * create missing parent folders. Any URI without a local file or document makes fileOf or
 * applyTextEdits throw. That stops the remaining changes, and nothing here undoes the ones already
 * applied.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * Applies a server's [WorkspaceEdit] to the documents and files; call it inside a write command.
 */
object WorkspaceEditApplier {
    fun applyWorkspaceEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        val documentChanges = edit.documentChanges
        if (documentChanges == null) {
            edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
            return
        }
        for (change in documentChanges) {
            if (change.isLeft) {
                applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits)
                continue
            }
            when (val operation = change.right) {
                is CreateFile -> {
                    val path = Path.of(URI(operation.uri))
                    // A missing file is created after its parent folders are. An existing file is
                    // emptied only when overwrite is true; otherwise it is left unchanged.
                    if (!Files.exists(path)) fileOf(Files.createDirectories(path.parent).toUri().toString()).createChildData(this, path.fileName.toString())
                    else if (operation.options?.overwrite == true) fileOf(operation.uri).setBinaryContent(ByteArray(0))
                }
                is RenameFile -> {
                    val file = fileOf(operation.oldUri)
                    val target = Path.of(URI(operation.newUri))
                    // The target's parent folders are created if missing. The file moves only when
                    // its parent changes.
                    val parent = fileOf(Files.createDirectories(target.parent).toUri().toString())
                    if (parent != file.parent) file.move(this, parent)
                    // The moved file is looked up by its old name in the new folder and renamed
                    // only if the name differs. For example, a/x.txt to b/y.txt moves x.txt into
                    // b, then renames it to y.txt.
                    val moved = fileOf(parent.toNioPath().resolve(file.name).toUri().toString())
                    if (moved.name != target.fileName.toString()) moved.rename(this, target.fileName.toString())
                }
                is DeleteFile -> DocumentUri.of(operation.uri).findLocalFile()?.delete(this)
            }
        }
    }

    /**
     * Throws when the URI names no file in the local file system.
     */
    private fun fileOf(uri: String): VirtualFile = DocumentUri.of(uri).findLocalFile() ?: throw IllegalArgumentException("No file at $uri")

    /**
     * Example: edits A (insert "x" at 10), B (insert "y" at 10) and C (at 2) run as B, A, C. That
     * yields "xy" at 10, and C's offset is still valid.
     */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val document = FileDocumentManager.getInstance().getDocument(fileOf(uri)) ?: throw IllegalArgumentException("No document at $uri")
        // from the end backwards, so that each range still holds; edits at one offset keep their order
        edits.map { rangeToTextRange(encoding, document, it.range) to it.newText }.reversed()
            .sortedByDescending { it.first.startOffset }
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }
}
