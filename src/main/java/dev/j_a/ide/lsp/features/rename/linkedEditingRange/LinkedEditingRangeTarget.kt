/*
 * Renames every range a language server linked, by writing the new name into the file's document
 * once per range.
 */
package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.refactoring.rename.impl.RenameTarget
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.LinkedEditingRanges

/**
 * What the IDE's rename dialog renames where a server linked ranges at [offset]: every one of [ranges] gets the new name.
 */
class LinkedEditingRangeTarget(
    override val targetName: String,
    private val uri: DocumentUri,
    private val offset: Int,
    private val serverId: String,
    private val ranges: LinkedEditingRanges,
) : RenameTarget {
    override fun rename(project: Project, newName: String) {
        // Returns without a change when no configuration has the id [serverId], and the next line
        // does the same when the local file or its document cannot be found.
        val configuration = LanguageServerManager.getInstance(project).findServerConfigurations { it.id == serverId }.firstOrNull() ?: return
        val document = FileDocumentManager.getInstance().getDocument(uri.findLocalFile() ?: return) ?: return
        // Ranges are replaced from the last start backwards so that earlier offsets stay valid: in
        // b.tsx the tag names div at 26..29 and 34..37 become span, and replacing 26..29 first
        // would shift the second range by one.
        ranges.ranges.map { rangeToTextRange(configuration.positionEncoding, document, it) }.sortedByDescending { it.startOffset }
            .forEach { document.replaceString(it.startOffset, it.endOffset, newName) }
    }
}
