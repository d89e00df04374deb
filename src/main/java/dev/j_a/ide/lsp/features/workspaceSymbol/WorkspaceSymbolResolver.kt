/*
 * Asks a language server to resolve one workspace symbol and returns its location, either a full
 * Location or a URI-only WorkspaceSymbolLocation.
 */
package dev.j_a.ide.lsp.features.workspaceSymbol

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class WorkspaceSymbolResolver(private val symbol: WorkspaceSymbol) : suspend (SuspendingLanguageServer<out LanguageServer>) -> Either<Location, WorkspaceSymbolLocation>? {
  override suspend fun invoke(server: SuspendingLanguageServer<out LanguageServer>): Either<Location, WorkspaceSymbolLocation>? {
    // A null resolve result yields null instead of failing on location.
    return server.workspaceService.resolveWorkspaceSymbol(symbol)?.location
  }
}
