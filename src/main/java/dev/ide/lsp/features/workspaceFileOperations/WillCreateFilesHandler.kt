/*
 * Asks the language server about files about to be created and applies any workspace edit it
 * returns. The call suspends until the server replies. A null reply returns with nothing applied.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.WorkspaceEdit

internal object WillCreateFilesHandler {
    suspend operator fun invoke(
        languageServer: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileCreate>,
    ) {
        // The server may answer with an edit to apply before the files are created
        val edit = languageServer.workspaceService.willCreateFiles(CreateFilesParams(files)) ?: return
        // Changing documents needs IntelliJ write access, which writeAction gives the applier.
        writeAction {
            applyEdit(configuration, edit)
        }
    }

    private fun applyEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        // The configuration's position encoding tells the applier how to read positions in the
        // server's edit.
        WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, edit)
    }
}
