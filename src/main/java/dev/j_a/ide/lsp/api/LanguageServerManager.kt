package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * The language servers of a project: a project service.
 */
abstract class LanguageServerManager {
    /** The running servers that [predicate] accepts. */
    abstract fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    /** Starts a server for [descriptor], which a plug-in hands in. */
    abstract suspend fun start(descriptor: LanguageServerDescriptor<*>)

    /**
     * Stops every running server.
     */
    abstract suspend fun stop()

    /** Stops the running servers and starts them again. */
    abstract suspend fun restart()

    /**
     * Looked up as the ServerManager service, so that class serves every project.
     */
    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(ServerManager::class.java)
    }
}
