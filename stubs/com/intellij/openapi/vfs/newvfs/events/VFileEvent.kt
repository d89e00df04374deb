// Stand-in for the IntelliJ platform: file system events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val requestor: Any?) {
    /** The file's path after the event, for a move or rename the new one. */
    abstract val path: String
}

class VFileCreateEvent(requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(requestor) {
    override val path get() = parent.toNioPath().resolve(childName).toString()
}

class VFileDeleteEvent(requestor: Any?, val file: VirtualFile) : VFileEvent(requestor) {
    override val path get() = file.path
}

class VFileContentChangeEvent(requestor: Any?, val file: VirtualFile) : VFileEvent(requestor) {
    override val path get() = file.path
}

class VFileMoveEvent(requestor: Any?, val file: VirtualFile, val newParent: VirtualFile) : VFileEvent(requestor) {
    val oldPath get() = file.path
    override val path get() = newParent.toNioPath().resolve(file.name).toString()
}

class VFilePropertyChangeEvent(requestor: Any?, val file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) :
    VFileEvent(requestor) {
    val oldPath get() = file.path
    override val path get() = file.toNioPath().resolveSibling(newValue.toString()).toString()
}
