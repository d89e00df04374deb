/*
 * Turns an IDE folder into a protocol workspace folder, using its normalized URI and the folder's
 * own name.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder

object WorkspaceFolderMapper {
    fun createWorkspaceFolder(folder: VirtualFile) = WorkspaceFolder(DocumentUri.of(folder).uri, folder.name)
}
