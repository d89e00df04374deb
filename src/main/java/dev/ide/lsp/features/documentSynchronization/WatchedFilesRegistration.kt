package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

/**
 * Hands the watchers of the registration options to the applier, together with the
 * server configuration and the applier's client.
 */
internal class WatchedFilesRegistration(
    private val applier: SendDidChangeWatchedFilesChangeApplier,
    private val configuration: LanguageServerConfiguration<*>,
    private val options: DidChangeWatchedFilesRegistrationOptions,
) {
    operator fun invoke() {
        applier.sendRegistration(
            configuration,
            applier.client,
            options.watchers,
        )
    }
}
