/*
 * Describes client features as named tests on ClientCapabilities. The contains operator lets
 * callers write `feature in capabilities`.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/** A feature that the client may announce in its capabilities. */
class ClientFeature(private val name: String, internal val isAnnounced: (ClientCapabilities) -> Boolean) {
    override fun toString() = name
}

operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isAnnounced(this)

object ClientFeatures {
    object Window {
        /**
         * A missing window section or an unset flag counts as not announced.
         */
        val workDoneProgressCreate = ClientFeature("window/workDoneProgress/create") { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        /**
         * Rename counts as announced whenever the client's textDocument section has any rename
         * entry.
         */
        val rename = ClientFeature("textDocument/rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument/linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
    }
}
