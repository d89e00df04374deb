// Stand-in for the IntelliJ platform: the open editors of a project and the documents of files.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FileEditorManager(private val project: Project) {
    private val editors = LinkedHashMap<VirtualFile, Editor>()

    val openFiles: List<VirtualFile> get() = editors.keys.toList()
    /**
     * The most recently opened or reopened file, not the focused tab as in the platform.
     */
    val selectedTextEditor: Editor? get() = editors.values.lastOrNull()

    @Suppress("UNUSED_PARAMETER")
    fun openFile(file: VirtualFile, focusEditor: Boolean): List<Editor> {
        editors.remove(file)?.let { editors[file] = it; return listOf(it) }
        val editor = Editor(project, FileDocumentManager.getInstance().getDocument(file)!!, file)
        editors[file] = editor
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
        return listOf(editor)
    }

    fun closeFile(file: VirtualFile) {
        if (editors.remove(file) != null) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        @JvmStatic fun getInstance(project: Project) = project.getService(FileEditorManager::class.java)
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        val FILE_EDITOR_MANAGER = Topic("file editors", FileEditorManagerListener::class.java)
    }
}

class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? =
        if (file.isDirectory || !file.isValid) null else documents.computeIfAbsent(file) { Document(Files.readString(it.toNioPath())) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        file.setBinaryContent(document.text.toByteArray())
    }

    companion object {
        private val instance = FileDocumentManager()
        @JvmStatic fun getInstance() = instance
    }
}

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        val TOPIC = Topic("document saving", FileDocumentManagerListener::class.java)
    }
}
