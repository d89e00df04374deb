/*
 * Keeps one running server informed of the project's documents, files and folders. `register`
 * connects project and application message buses to the server's Disposable, so disposing that
 * Disposable removes every listener. Opening, editing, saving and closing an editor become
 * didOpen, didChange, didSave and didClose. Root changes become workspace folder diffs, and VFS
 * batches feed watched-files registrations and the will/did create, delete and rename
 * notifications. Document versions and the set of listened documents are shared between the open
 * and change paths.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.ide.lsp.features.documentSynchronization.DidChangeTextDocumentNotifier
import dev.ide.lsp.features.documentSynchronization.DidCloseTextDocumentNotifier
import dev.ide.lsp.features.documentSynchronization.DidSaveNotificationHandler
import dev.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import dev.ide.lsp.features.documentSynchronization.WatchedFilesRegistration
import dev.ide.lsp.features.workspaceFileOperations.DidCreateFilesHandler
import dev.ide.lsp.features.workspaceFileOperations.DidDeleteFilesHandler
import dev.ide.lsp.features.workspaceFileOperations.DidRenameFilesHandler
import dev.ide.lsp.features.workspaceFileOperations.WillCreateFilesHandler
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.registrationOptions
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.workspaceFolders.DidChangeWorkspaceFoldersHandler
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one running [server] informed of the project's documents, files and folders; the listeners go when the
 * server's Disposable does.
 */
internal class ServerListeners(private val project: Project, private val server: LanguageServerHolder<*>) {
    /**
     * The version last sent per document: reset to 0 on open and raised by one for each change
     * sent.
     */
    private val versions = ConcurrentHashMap<DocumentUri, Int>()
    /**
     * Documents that already carry the change listener, so a reopened document is not given a
     * second one that would send each change twice.
     */
    private val listenedDocuments = ConcurrentHashMap.newKeySet<Document>()
    /**
     * The last folder list, which the next root change is compared against.
     */
    private var workspaceFolders: List<WorkspaceFolder> = emptyList()
    /**
     * A getter, so each use reads the server's current capabilities.
     */
    private val sync get() = server.capabilities.textDocumentSync

    /**
     * Seeds the folder list that `foldersChanged` diffs against, then subscribes.
     */
    fun register(initialFolders: List<WorkspaceFolder>) {
        workspaceFolders = initialFolders
        val connection = project.messageBus.connect(server.disposable)
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = didOpen(file)
            override fun fileClosed(source: FileEditorManager, file: VirtualFile) = didClose(file)
        })
        connection.subscribe(ModuleRootListener.TOPIC, object : ModuleRootListener {
            override fun rootsChanged(project: Project) = foldersChanged()
        })
        // Saving and VFS changes are application-wide topics, so these listeners hear events
        // beyond this project.
        val application = ApplicationManager.getApplication().messageBus.connect(server.disposable)
        application.subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
            override fun beforeDocumentSaving(document: Document) = didSave(document)
        })
        application.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun before(events: List<VFileEvent>) = willCreate(events)
            override fun after(events: List<VFileEvent>) = filesChanged(events)
        })
    }

    fun didOpen(file: VirtualFile) {
        // Skips files the descriptor does not support, and files for which `client.manage` returns
        // false.
        if (!server.descriptor.isSupported(file) || !server.client.manage(file)) return
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        if (listenedDocuments.add(document)) document.addDocumentListener(changes, server.disposable)
        val uri = DocumentUri.of(file)
        // Matches the version 0 sent in the `TextDocumentItem` below.
        versions[uri] = 0
        val item = TextDocumentItem(uri.uri, server.descriptor.getLanguageId(file), 0, document.text)
        server.sendNotification { it.textDocumentService.didOpen(DidOpenTextDocumentParams(item)) }
    }

    private fun didClose(file: VirtualFile) {
        val uri = DocumentUri.of(file)
        // Only documents the client manages are closed; the client stops managing the document
        // before the notification goes out.
        if (!server.client.isManaged(uri)) return
        server.client.unmanage(uri)
        server.sendNotification { DidCloseTextDocumentNotifier(uri)(it) }
    }

    private val changes = object : DocumentListener {
        // Set just before each change and read in the following `documentChanged`, because
        // old-text positions are lost once the text changes.
        private var range: Range? = null

        override fun beforeDocumentChange(event: DocumentEvent) {
            val start = server.positionEncoding.toPosition(event.document, event.offset)
            // The old end is offset plus the replaced length; replacing 3 characters at offset 10
            // gives the positions of offsets 10 and 13 in the old text.
            range = Range(start, server.positionEncoding.toPosition(event.document, event.offset + event.oldFragment.length))
        }

        override fun documentChanged(event: DocumentEvent) {
            val uri = DocumentUri.of(FileDocumentManager.getInstance().getFile(event.document) ?: return)
            // The sync setting is either a bare kind or options holding one; no setting counts as
            // None.
            val kind = sync?.let { if (it.isLeft) it.left else it.right.change } ?: TextDocumentSyncKind.None
            if (kind == TextDocumentSyncKind.None || !server.client.isManaged(uri)) return
            // Full sync resends the whole text, while other kinds send the captured old range with
            // the new fragment.
            val change = if (kind == TextDocumentSyncKind.Full) TextDocumentContentChangeEvent(event.document.text)
            else TextDocumentContentChangeEvent(range, event.newFragment.toString())
            // `merge` stores 1 when absent, else adds 1; after an open at 0, two edits send
            // versions 1 and 2.
            val identifier = VersionedTextDocumentIdentifier(uri.uri, versions.merge(uri, 1, Int::plus))
            server.sendNotification { DidChangeTextDocumentNotifier(identifier, listOf(change))(it) }
        }
    }

    /** A plain sync kind asks for didSave without the text, as the options' `save` does. */
    private fun didSave(document: Document) {
        val uri = DocumentUri.of(FileDocumentManager.getInstance().getFile(document) ?: return)
        val save = sync?.let { if (it.isLeft) Either.forRight(SaveOptions(false)) else it.right.save }
        // Returns when there is no save option, when the option is false, or when the document is
        // not managed.
        if (save == null || save.isLeft && !save.left || !server.client.isManaged(uri)) return
        // Text is included only when `SaveOptions.includeText` is true.
        val text = if (save.isRight && save.right.includeText == true) document.text else null
        server.sendNotification { DidSaveNotificationHandler(DidSaveTextDocumentParams(uri.asIdentifier(), text))(it) }
    }

    private fun foldersChanged() {
        val folders = server.descriptor.workspaceFolders.findWorkspaceFolders(project).map(WorkspaceFolderMapper::createWorkspaceFolder)
        // Added is new minus old and removed is old minus new, compared by equals; for example,
        // old {a, b} and new {b, c} give added [c] and removed [a].
        val event = WorkspaceFoldersChangeEvent(folders - workspaceFolders.toSet(), workspaceFolders - folders.toSet())
        // Updated even when nothing is sent, so the next diff starts from this list.
        workspaceFolders = folders
        // Sends nothing for an empty diff or when the server lacks didChangeWorkspaceFolders for
        // the project's base directory.
        if (event.added.isEmpty() && event.removed.isEmpty() || !server.isSupported(project.baseDir, ServerFeatures.Workspace.didChangeWorkspaceFolders, null)) return
        server.sendNotification { DidChangeWorkspaceFoldersHandler(event)(it) }
    }

    private fun supports(feature: ServerFeature, path: String) = server.isSupported(VirtualFile(Path.of(path)), feature, null)

    /**
     * Turns a local path into a file URI, normalised through `DocumentUri`.
     */
    private fun uri(path: String) = DocumentUri.of(Path.of(path).toUri().toString()).uri

    private fun willCreate(events: List<VFileEvent>) {
        // Only creations that the server's willCreateFiles support covers are sent.
        val files = events.filterIsInstance<VFileCreateEvent>().filter { supports(ServerFeatures.Workspace.willCreateFiles, it.path) }
            .map { FileCreate(uri(it.path)) }
        if (files.isEmpty()) return
        // Runs from the VFS `before` callback and blocks under a modal progress until the handler
        // finishes, so it runs ahead of the creation.
        runWithModalProgressBlocking(project, "workspace/willCreateFiles") { WillCreateFilesHandler(server.server, server, files) }
    }

    private fun filesChanged(events: List<VFileEvent>) {
        // One applier per batch, shared by every watched-files registration.
        val applier = SendDidChangeWatchedFilesChangeApplier(server.client, events)
        server.client.capabilitiesStore.registrations("workspace/didChangeWatchedFiles").forEach {
            // Each registration's raw options are parsed into watched-files registration options
            // before they are applied.
            WatchedFilesRegistration(applier, server, registrationOptions(it.registerOptions, DidChangeWatchedFilesRegistrationOptions::class.java))()
        }
        val created = events.filterIsInstance<VFileCreateEvent>().filter { supports(ServerFeatures.Workspace.didCreateFiles, it.path) }
        // At most one notification per kind per batch, holding only the paths the server's support
        // matches.
        if (created.isNotEmpty()) server.sendNotification { DidCreateFilesHandler(it, server, created.map { e -> FileCreate(uri(e.path)) }) }
        val deleted = events.filterIsInstance<VFileDeleteEvent>().filter { supports(ServerFeatures.Workspace.didDeleteFiles, it.path) }
        if (deleted.isNotEmpty()) server.sendNotification { DidDeleteFilesHandler(it, server, deleted.map { e -> FileDelete(uri(e.path)) }) }
        // Moves and property changes both count as renames from old path to new.
        val renamed = events.mapNotNull {
            when (it) {
                is VFileMoveEvent -> it.oldPath to it.path
                is VFilePropertyChangeEvent -> it.oldPath to it.path
                else -> null
            }
        }.filter { supports(ServerFeatures.Workspace.didRenameFiles, it.second) }
        if (renamed.isNotEmpty()) server.sendNotification { DidRenameFilesHandler(it, server, renamed.map { (old, new) -> FileRename(uri(old), uri(new)) }) }
    }
}
