// Stand-in for the IntelliJ platform: a project is a folder on disk with its services and message bus.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus

class Project(val baseDir: VirtualFile) {
    val basePath: String get() = baseDir.path
    val messageBus = MessageBus()
    private val services = HashMap<Class<*>, Any>()

    /** A project service: created on first use with the project as its one argument. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getService(type: Class<T>): T = synchronized(services) {
        // Builds any class with a Project constructor on first use; the platform only provides
        // registered services.
        services[type] as T? ?: type.getConstructor(Project::class.java).newInstance(this).also { services[type] = it }
    }
}

/** Marks what may run while the IDE indexes. */
interface DumbAware
