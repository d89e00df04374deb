package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer

/**
 * What a plug-in hands in for its language server: how to start it and which files it serves.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(val id: String, val serverInterface: Class<T>) {
    /**
     * Whether the server serves [file]; features of documents go only to such files.
     */
    abstract fun isSupported(file: VirtualFile): Boolean

    /** The language id that didOpen sends for [file]. */
    abstract fun getLanguageId(file: VirtualFile): String

    /** Starts the server; it speaks the protocol on the process's standard input and output. */
    abstract fun startServerProcess(project: Project): Process

    /**
     * Sent as initializationOptions in initialize; none by default.
     */
    open val initializationOptions: Any? get() = null
    /**
     * Logs under "lsp." plus the id, for example "lsp.kotlin" when the id is "kotlin".
     */
    open val serverSupport = ServerSupport(Logger.getInstance("lsp.$id"))
    open val clientCustomization = ClientCustomization()
    open val workspaceFolders = WorkspaceFoldersSupport()
    /**
     * Answers the settings the server asks for.
     */
    open val clientConfiguration = ClientConfiguration()

    class ServerSupport(val logger: Logger)

    /**
     * Subclass to give the server other folders than the content roots.
     */
    open class WorkspaceFoldersSupport {
        /** The folders of [project] that the server works in: its content roots. */
        open fun findWorkspaceFolders(project: Project): List<VirtualFile> = ProjectRootManager.getInstance(project).contentRoots
    }

    open class ClientConfiguration {
        /** The value of a setting that the server asks for; none by default. */
        open fun getConfigurationValue(item: ConfigurationItem): Any? = null
    }
}
