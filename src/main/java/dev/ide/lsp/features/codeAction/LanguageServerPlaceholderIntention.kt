/*
 * Offers the code actions of every language server that supports them at the caret, as one
 * intention. The flow is: `isAvailable` checks that some server qualifies, and `invoke` runs
 * `IntentionInvoker` under a modal progress. `runIntention` then queries each server, lets the
 * user pick an action by title, applies its workspace edit and finally sends its command to the
 * server that offered it.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Range

/**
 * One intention for the code actions that the language servers offer at the caret: the user chooses one by its
 * title, and its edit is applied and its command run.
 */
class LanguageServerPlaceholderIntention : IntentionAction, DumbAware {
    override fun getText() = LanguageServerMessageBundle.i18n("codeAction.intention.text")

    override fun getFamilyName() = getText()

    /**
     * Returns false so the server requests run outside a write action; the edit takes its own
     * write command further down.
     */
    override fun startInWriteAction() = false

    /**
     * Available only with both an editor and a file, and only when at least one server supports
     * codeAction for that file.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) =
        editor != null && file != null && servers(project, file.virtualFile).isNotEmpty()

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // The `!!` assertions rely on `isAvailable` having rejected a null editor or file.
        runWithModalProgressBlocking(project, getText()) { IntentionInvoker(this@LanguageServerPlaceholderIntention, project, file!!, editor!!)() }
    }

    private fun servers(project: Project, file: VirtualFile) =
        LanguageServerManager.getInstance(project).findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.codeAction, null) }

    suspend fun runIntention(project: Project, file: PsiFile, editor: Editor) {
        // The caret offset is read once, so every server is asked about the same spot.
        val offset = editor.caretModel.offset
        val actions = servers(project, file.virtualFile).flatMap { configuration ->
            val position = readAction { configuration.positionEncoding.toPosition(editor.document, offset) }
            // Sends an empty range at the caret (start equals end) and no diagnostics in the
            // context.
            val params = CodeActionParams(DocumentUri.of(file.virtualFile).asIdentifier(), Range(position, position), CodeActionContext(emptyList()))
            // Drops CodeActions whose `disabled` is set and keeps plain Commands. Each action is
            // paired with its configuration so it is applied and executed by the server that
            // offered it.
            configuration.sendRequestAsync { CodeActionRequest(params)(it) }.filter { it.isLeft || it.right.disabled == null }.map { configuration to it }
        }
        val (configuration, action) = withContext(Dispatchers.EDT) {
            // With no actions the user sees an error hint, and the null below ends the run.
            if (actions.isEmpty()) HintManager.getInstance().showErrorHint(editor, LanguageServerMessageBundle.i18n("codeAction.none"))
            val titles = actions.map { (_, action) -> if (action.isLeft) action.left.title else action.right.title }
            // The dialog's return value is used as an index into `actions`, and `getOrNull` turns
            // any index outside the list into null, which returns.
            if (actions.isEmpty()) null else actions.getOrNull(Messages.showDialog(project, "", getText(), titles.toTypedArray(), 0, null))
        } ?: return
        // Only a CodeAction can carry an edit. It is applied in one write command named after its
        // title, before the command is sent.
        action.right?.edit?.let { edit ->
            writeCommandAction(project, action.right.title) { WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, edit) }
        }
        // A plain Command is run as is, while a CodeAction without a command stops after its edit.
        val command = if (action.isLeft) action.left else action.right.command ?: return
        configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
    }
}
