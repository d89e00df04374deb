// Stand-in for the IntelliJ platform: a virtual file is a real file on disk; changes made through it are announced.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(private val file: Path) {
    /**
     * Uses the system separator, so backslashes on Windows, while the platform's paths always use
     * '/'.
     */
    val path: String get() = file.toString()
    val name: String get() = file.fileName.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val url: String get() = file.toUri().toString()
    val isValid get() = Files.exists(file)
    val isDirectory get() = Files.isDirectory(file)
    val parent: VirtualFile? get() = file.parent?.let(::VirtualFile)

    fun toNioPath(): Path = file

    fun createChildData(requestor: Any?, name: String): VirtualFile {
        val event = VFileCreateEvent(requestor, this, name, false)
        return change(listOf(event)) { Files.createFile(file.resolve(name)) }.let { VirtualFile(file.resolve(name)) }
    }

    fun delete(requestor: Any?) = change(listOf(VFileDeleteEvent(requestor, this))) { file.toFile().deleteRecursively() }

    /**
     * This object keeps its old path after a move or rename, while a platform VirtualFile follows
     * the file.
     */
    fun move(requestor: Any?, newParent: VirtualFile) =
        change(listOf(VFileMoveEvent(requestor, this, newParent))) { Files.move(file, newParent.file.resolve(name)) }

    fun rename(requestor: Any?, newName: String) =
        change(listOf(VFilePropertyChangeEvent(requestor, this, VirtualFile.PROP_NAME, name, newName))) {
            Files.move(file, file.resolveSibling(newName))
        }

    fun setBinaryContent(content: ByteArray) = change(listOf(VFileContentChangeEvent(null, this))) { Files.write(file, content) }.let {}

    override fun equals(other: Any?) = other is VirtualFile && other.file == file
    override fun hashCode() = file.hashCode()
    override fun toString() = path

    companion object {
        const val PROP_NAME = "name"

        private fun <T> change(events: List<VFileEvent>, action: () -> T): T {
            val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
            publisher.before(events)
            return action().also { publisher.after(events) }
        }
    }
}

class VirtualFileManager {
    fun findFileByUrl(url: String): VirtualFile? =
        runCatching { VirtualFile(Path.of(java.net.URI(url))) }.getOrNull()?.takeIf { it.isValid }

    companion object {
        val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)
        private val instance = VirtualFileManager()
        @JvmStatic fun getInstance() = instance
    }
}

class LocalFileSystem {
    fun findFileByPath(path: String): VirtualFile? = VirtualFile(Path.of(path).toAbsolutePath().normalize()).takeIf { it.isValid }

    companion object {
        private val instance = LocalFileSystem()
        @JvmStatic fun getInstance() = instance
    }
}
