// Stand-in for the IntelliJ platform: file system events and their listener.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun before(events: List<VFileEvent>) {}
    fun after(events: List<VFileEvent>) {}
}
