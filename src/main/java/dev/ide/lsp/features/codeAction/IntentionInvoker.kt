package dev.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/**
 * Runs the placeholder [intention] for the given project, file and editor.
 */
internal class IntentionInvoker(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor,
) {
    suspend operator fun invoke() {
        intention.runIntention(project, file, editor)
    }
}
