/*
 * Declares two message-bus topics: one for diagnostics that servers push, and one for servers'
 * requests that editors refresh. Every listener method has an empty default body, so an
 * implementation overrides only the events it needs.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.PublishDiagnosticsParams

/** Hears the diagnostics that a server publishes. */
interface LanguageServerPushDiagnosticsListener {
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}
    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic("language server diagnostics", LanguageServerPushDiagnosticsListener::class.java)
    }
}

/** Hears when a server asks the editors to refresh what it shows there. */
interface LanguageServerRefreshListener {
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}
    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {}

    enum class EditorRefreshReason {
        /**
         * The kinds of server data that can trigger an editor refresh.
         */
        WorkspaceEdit, TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics
    }

    companion object {
        @JvmField
        val TOPIC = Topic("language server refresh", LanguageServerRefreshListener::class.java)
    }
}
