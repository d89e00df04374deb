/*
 * Describes server features as a protocol method plus a test on the server's static capabilities.
 * Features can also be checked against a registration's options for a given file.
 * FileOperationFeature replaces both checks with the file filters of the workspace file-operation
 * options. Those filters keep files with a matching scheme, kind and glob, and the glob matching
 * goes through the Java glob PathMatcher. The ServerFeatures objects collect the concrete
 * features, keyed by method name.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import com.google.gson.JsonElement
import org.eclipse.lsp4j.FileOperationFilter
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPatternKind
import org.eclipse.lsp4j.FileOperationsServerCapabilities
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * A feature that a server offers in its capabilities, or registers later under [method]; a feature of documents is
 * offered only for the files that the server serves.
 */
open class ServerFeature(val method: String, val forDocuments: Boolean = true, private val isOffered: (ServerCapabilities) -> Boolean) {
    /**
     * The default check ignores the file and looks only at the static capabilities.
     */
    open fun isSupported(capabilities: ServerCapabilities, file: VirtualFile): Boolean = isOffered(capabilities)

    /** Whether a registration of this feature with [registerOptions] covers [file]. */
    open fun isRegisteredFor(registerOptions: Any?, file: VirtualFile): Boolean = true

    /**
     * The method name doubles as the feature's display text.
     */
    override fun toString() = method
}

/** The capabilities that a server registers and unregisters while it runs. */
interface ServerCapabilitiesStore {
    fun register(registration: Registration)
    fun unregister(unregistration: Unregistration)
    fun registrations(method: String): List<Registration>
}

/** Whether the protocol's [glob] matches [path]. */
fun matchesGlob(glob: String, path: String, ignoreCase: Boolean = false): Boolean {
    val matcher = FileSystems.getDefault().getPathMatcher("glob:" + if (ignoreCase) glob.lowercase() else glob)
    return matcher.matches(Path.of(if (ignoreCase) path.lowercase() else path))
}

/** Reads registration options, which arrive as JSON, into [type]. */
fun <T> registrationOptions(options: Any?, type: Class<T>): T = MessageJsonHandler(emptyMap()).gson.fromJson(options as JsonElement, type)

/** A file operation, offered for the files that its filters match. */
class FileOperationFeature(method: String, private val options: (FileOperationsServerCapabilities) -> FileOperationOptions?) :
    ServerFeature(method, false, { false }) {
    // The static capabilities test passed to the superclass is never consulted. A feature is
    // supported only when its options exist and some filter matches the file.
    override fun isSupported(capabilities: ServerCapabilities, file: VirtualFile) =
        capabilities.workspace?.fileOperations?.let(options)?.matches(file) == true

    override fun isRegisteredFor(registerOptions: Any?, file: VirtualFile) =
        registrationOptions(registerOptions, FileOperationOptions::class.java).matches(file)

    private fun FileOperationOptions.matches(file: VirtualFile) = filters.any { it.matches(file) }

    private fun FileOperationFilter.matches(file: VirtualFile): Boolean {
        // A filter without a scheme counts as "file"; any other scheme never matches.
        if ((scheme ?: "file") != "file") return false
        val kind = if (file.isDirectory) FileOperationPatternKind.Folder else FileOperationPatternKind.File
        // A pattern with no kind accepts both files and folders.
        return (pattern.matches == null || pattern.matches == kind) && matchesGlob(pattern.glob, file.path, pattern.options?.ignoreCase == true)
    }
}

/**
 * On when the options form is present, or when the Boolean is true. A null or false value is off.
 */
private fun Either<Boolean, *>?.isOn() = this != null && (isRight || left == true)

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.isOn() }
        /**
         * Needs the options form of renameProvider with prepareProvider true; a plain true is not
         * enough.
         */
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.isOn() }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.isOn() }
        val selectionRange = ServerFeature("textDocument/selectionRange") { it.selectionRangeProvider.isOn() }
        val documentSymbol = ServerFeature("textDocument/documentSymbol") { it.documentSymbolProvider.isOn() }
    }

    object Workspace {
        /**
         * Workspace features are not tied to documents, so forDocuments is false.
         */
        val symbol = ServerFeature("workspace/symbol", false) { it.workspaceSymbolProvider.isOn() }
        val resolveSymbol = ServerFeature("workspaceSymbol/resolve", false) { it.workspaceSymbolProvider?.right?.resolveProvider == true }
        val didChangeWorkspaceFolders = ServerFeature("workspace/didChangeWorkspaceFolders", false) {
            // changeNotifications is either a string or a Boolean. Any string, or true, turns it
            // on.
            it.workspace?.workspaceFolders?.changeNotifications?.let { notifications -> notifications.isLeft || notifications.right } == true
        }
        val willCreateFiles = FileOperationFeature("workspace/willCreateFiles") { it.willCreate }
        val didCreateFiles = FileOperationFeature("workspace/didCreateFiles") { it.didCreate }
        val didDeleteFiles = FileOperationFeature("workspace/didDeleteFiles") { it.didDelete }
        val didRenameFiles = FileOperationFeature("workspace/didRenameFiles") { it.didRename }
    }
}
