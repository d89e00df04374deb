/*
 * Gathers workspace symbols from every server that supports the request and turns each symbol the
 * subclass accepts into a navigation item. The public findItems blocks cancellably over all
 * matching configurations, and the private one sends a single request to one server. It adds each
 * partial-result batch as it arrives and the final answer after them, so items keep arrival order.
 * getNames and getItemsByName each query afresh, and nothing is kept between calls.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.NavigationItem
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.LanguageServerHolder
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/**
 * Lists the workspace symbols of the running servers that the subclass finds suitable, partial results included.
 */
abstract class AbstractLanguageServerChooseByNameContributor(protected val lookupKey: String) : ChooseByNameContributor {
    /**
     * Called once per symbol, with exactly one of [workspaceSymbol] and [symbolInformation]
     * non-null; returning false drops that symbol.
     */
    abstract fun isSuitable(configuration: LanguageServerConfiguration<*>, workspaceSymbol: WorkspaceSymbol?, symbolInformation: SymbolInformation?): Boolean

    /**
     * Queries with an empty string and keeps each name once, so two symbols both named Greeter
     * give one entry.
     */
    override fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String> =
        findItems(project, "").mapNotNull { it.name }.distinct().toTypedArray()

    /**
     * Queries again with the typed [pattern] and keeps only the items whose name equals [name]
     * exactly.
     */
    override fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem> =
        findItems(project, pattern).filter { it.name == name }.toTypedArray()

    /** The items of the symbols that the servers find for [query]. */
    fun findItems(project: Project, query: String): List<LanguageServerNavigationItem> = runBlockingCancellable {
        // Only servers that support workspace symbols for the project's base directory are asked,
        // and their items are concatenated in the order the manager returns the configurations.
        LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.isSupported(project.baseDir, ServerFeatures.Workspace.symbol, null) }
            .flatMap { findItems(it as LanguageServerHolder<*>, query) }
    }

    private suspend fun findItems(configuration: LanguageServerHolder<*>, query: String): List<LanguageServerNavigationItem> {
        val items = mutableListOf<LanguageServerNavigationItem>()
        fun add(symbol: WorkspaceSymbol?, information: SymbolInformation?) {
            if (!isSuitable(configuration, symbol, information)) return
            items += if (symbol != null) {
                val location = symbol.location
                val uri = if (location.isLeft) location.left.uri else location.right.uri
                // Only a Location carries a range; a WorkspaceSymbolLocation gives a null range,
                // which the item resolves when it is navigated.
                LanguageServerNavigationItem(configuration, symbol.name, DocumentUri.of(uri), location.left?.range, symbol)
            } else {
                LanguageServerNavigationItem(configuration, information!!.name, DocumentUri.of(information.location.uri), information.location.range, null)
            }
        }
        // Partial results arrive as raw JSON, so they are parsed with lsp4j's own Gson and are
        // always read as WorkspaceSymbol.
        val gson = MessageJsonHandler(emptyMap()).gson
        val answer = configuration.requestWithPartialResults(WorkspaceSymbolParams(query), { results ->
            results.forEach { add(gson.fromJson(it, WorkspaceSymbol::class.java), null) }
        }) { server, params -> server.workspaceService.symbol(params as WorkspaceSymbolParams) }
        // The final answer holds either SymbolInformation (left) or WorkspaceSymbol (right) items
        // and is added after the partial batches, so FeaturesTest's batches one and two precede
        // three; a null answer adds nothing.
        answer?.left?.forEach { add(null, it) }
        answer?.right?.forEach { add(it, null) }
        return items
    }
}
