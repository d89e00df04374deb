/*
 * Supplies the location text shown beside language-server navigation items in choose-by-name
 * popups, built from the local file that the item's target URI resolves to.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.codeInsight.navigation.fileLocation
import com.intellij.ide.util.ModuleRendererFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.TextWithIcon

public class LanguageServerGotoSymbolModuleRenderFactory : ModuleRendererFactory() {
    override fun handles(element: Any): Boolean = element is LanguageServerNavigationItem

    override fun rendersLocationString(): Boolean = true

    override fun getModuleTextWithIcon(element: Any): TextWithIcon? {
        // This cast depends on handles admitting only LanguageServerNavigationItem elements; any
        // other type would throw here.
        element as LanguageServerNavigationItem
        // A URI without a local file returns null, so no location is shown.
        val file: VirtualFile = element.targetUri.findLocalFile() ?: return null
        return fileLocation(element.project, file)
    }
}
