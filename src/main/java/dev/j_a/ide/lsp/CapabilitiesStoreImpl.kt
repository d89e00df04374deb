/*
 * Stores a server's dynamic registrations in a copy-on-write list, so lookups by method can run
 * while registrations change.
 */
package dev.j_a.ide.lsp

import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.Unregistration
import java.util.concurrent.CopyOnWriteArrayList

class CapabilitiesStoreImpl : ServerCapabilitiesStore {
    private val registrations = CopyOnWriteArrayList<Registration>()

    override fun register(registration: Registration) {
        registrations.add(registration)
    }

    override fun unregister(unregistration: Unregistration) {
        // An entry matches only on both id and method. Every matching entry goes, including
        // duplicates.
        registrations.removeIf { it.id == unregistration.id && it.method == unregistration.method }
    }

    override fun registrations(method: String): List<Registration> = registrations.filter { it.method == method }
}
