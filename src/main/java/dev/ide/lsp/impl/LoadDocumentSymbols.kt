/*
 * A coroutine body that loads document symbols for one server configuration and an optional root
 * URI.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel
import kotlinx.coroutines.CoroutineScope

internal class LoadDocumentSymbols(private val configuration: LanguageServerConfiguration<*>,
                                  private val rootUri: String?) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // rootUri may be null and is passed on unchanged.
    LanguageServerStructureViewModel.loadDocumentSymbols(configuration, rootUri)
  }
}
