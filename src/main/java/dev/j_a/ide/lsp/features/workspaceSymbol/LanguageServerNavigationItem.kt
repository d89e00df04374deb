/*
 * Opens a workspace symbol's file and puts the caret at the symbol's start. A symbol given without
 * a range is resolved on the server under modal progress when navigation starts, not when the item
 * is built.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.NavigationItem
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceSymbol

/**
 * A workspace symbol in goto class / goto symbol; navigating opens [targetUri] at the symbol, resolving a location
 * without a range first where the server can.
 */
class LanguageServerNavigationItem(
    private val configuration: LanguageServerConfiguration<*>,
    override val name: String,
    val targetUri: DocumentUri,
    private val range: Range?,
    private val symbol: WorkspaceSymbol?,
) : NavigationItem {
    val project: Project get() = configuration.project

    /**
     * False when the URI maps to no local file, the same case in which navigate returns without
     * opening anything.
     */
    override fun canNavigate() = targetUri.findLocalFile() != null

    override fun navigate(requestFocus: Boolean) {
        // If the range is still null here, the file opens and the caret stays where the editor
        // places it.
        val range = range ?: resolveRange()
        val file = targetUri.findLocalFile() ?: return
        val editor = FileEditorManager.getInstance(project).openFile(file, requestFocus).first()
        // The start position is turned into an offset with the server's position encoding;
        // FeaturesTest's Position(2, 0) in "a\nb\nc\n" gives offset 4.
        if (range != null) editor.caretModel.moveToOffset(configuration.positionEncoding.toOffset(editor.document, range.start))
    }

    private fun resolveRange(): Range? {
        // No request is sent without a WorkspaceSymbol or when the server does not support
        // resolving one. Otherwise the range comes from the left side of the result, and is null
        // when that side is absent.
        if (symbol == null || !configuration.isSupported(project.baseDir, ServerFeatures.Workspace.resolveSymbol, null)) return null
        return runWithModalProgressBlocking(project, name) { configuration.sendRequestAsync(WorkspaceSymbolResolver(symbol)) }?.left?.range
    }
}
