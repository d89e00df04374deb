package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.messages.Either

/** A feature that a server offers in its capabilities, or registers later under [method]. */
open class ServerFeature(val method: String, private val isOffered: (ServerCapabilities) -> Boolean) {
    open fun isSupported(capabilities: ServerCapabilities, file: VirtualFile): Boolean = isOffered(capabilities)

    /** Whether a registration of this feature with [registerOptions] covers [file]. */
    open fun isRegisteredFor(registerOptions: Any?, file: VirtualFile): Boolean = true

    override fun toString() = method
}

/** The capabilities that a server registers and unregisters while it runs. */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)
    fun unregister(unregistration: Unregistration)
    fun registrations(method: String): List<Registration>
}

private fun Either<Boolean, *>?.isOn() = this != null && (isRight || left == true)

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.isOn() }
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.isOn() }
    }
}
