// Stand-in for the IntelliJ platform: the content roots of a project, at first its base folder, and their changes.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

class ProjectRootManager(private val project: Project) {
    private val roots = CopyOnWriteArrayList(listOf(project.baseDir))

    val contentRoots: List<VirtualFile> get() = roots.toList()

    fun addContentRoot(root: VirtualFile) = change { roots.addIfAbsent(root) }
    fun removeContentRoot(root: VirtualFile) = change { roots.remove(root) }

    private fun change(action: () -> Boolean) {
        // Only rootsChanged is sent, and only when the list changed; the platform sends
        // beforeRootsChange first.
        if (action()) project.messageBus.syncPublisher(ModuleRootListener.TOPIC).rootsChanged(project)
    }

    companion object {
        @JvmStatic fun getInstance(project: Project) = project.getService(ProjectRootManager::class.java)
    }
}

interface ModuleRootListener {
    fun rootsChanged(project: Project) {}

    companion object {
        val TOPIC = Topic("project roots", ModuleRootListener::class.java)
    }
}
