/*
 * Normalizes a document URI so that differently spelled URIs for the same file compare equal as
 * data-class values. URIs that Path cannot read are kept as they are.
 */
package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/** The URI of a document, in one form whichever way a server spells it. */
data class DocumentUri private constructor(val uri: String) {
    fun asIdentifier() = TextDocumentIdentifier(uri)

    /**
     * Null when the IDE finds no file for this URL.
     */
    fun findLocalFile(): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(uri)

    override fun toString() = uri

    companion object {
        @JvmStatic
        fun of(file: VirtualFile) = of(file.url)

        @JvmStatic
        fun of(uri: String) = DocumentUri(runCatching { Path.of(URI(uri)).toUri().toString().removeSuffix("/") }.getOrDefault(uri))
    }
}
