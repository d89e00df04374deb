/*
 * Checks how document and file-system events reach a server: edits, saves and closes of open
 * documents, watched-file changes, workspace-folder changes and file operations. Each Peer is
 * given the server capabilities that switch a feature on, and the test reads back the
 * notifications the peer received. The first test uses the server the Fixture starts for .ts
 * files. Dynamic registrations are made through peer.client and take effect once their future
 * completes.
 */
package dev.ide.lsp

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.ProjectRootManager
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DocumentsTest {
    @Test
    fun `typing an error and its fix in an open file updates the server's diagnostics`() {
        val fixture = Fixture(mapOf("a.ts" to "const x: number = 1;\n"))
        val document = fixture.open("a.ts").document
        await("the first diagnostics") { fixture.diagnostics.isNotEmpty() }
        // Offset 18 is just before 1 in const x: number = 1;, so the value becomes "one" + 1, a
        // string, which the type check rejects.
        fixture.onEdt { document.insertString(18, "\"one\" + ") }
        // last() is the newest publication, so the wait ends only on the current state of the
        // file.
        await("the type error") { fixture.diagnostics.last().diagnostics.any { "not assignable" in it.message } }
        // Deletes the 8 characters inserted above (18..26), restoring the original line.
        fixture.onEdt { document.deleteString(18, 26) }
        await("the fix") { fixture.diagnostics.last().diagnostics.none { "not assignable" in it.message } }
        fixture.stop()
    }

    @Test
    fun `changes, saving and closing of an open document reach the server`() {
        val peer = Peer(ServerCapabilities().apply {
            // Incremental sync sends each edit as its own change with a range, and
            // SaveOptions(true) asks for the text on save.
            setTextDocumentSync(TextDocumentSyncOptions().apply { change = TextDocumentSyncKind.Incremental; setSave(SaveOptions(true)) })
        })
        val fixture = Fixture(mapOf("a.txt" to "one\ntwo\n"), peer.Descriptor())
        val document = fixture.open("a.txt").document
        val uri = DocumentUri.of(fixture.file("a.txt"))
        fixture.onEdt {
            document.replaceString(4, 7, "2")
            document.insertString(0, "0\n")
            FileDocumentManager.getInstance().saveDocument(document)
            FileEditorManager.getInstance(fixture.project).closeFile(fixture.file("a.txt"))
        }
        // Only the close is awaited; the changes and the save are read afterwards, on the
        // expectation that they arrived before it.
        await("the close") { peer.all<DidCloseTextDocumentParams>().isNotEmpty() }
        val changes = peer.all<DidChangeTextDocumentParams>()
        assertEquals(listOf(1, 2), changes.map { it.textDocument.version })
        assertEquals(Range(Position(1, 0), Position(1, 3)), changes[0].contentChanges.single().range)
        assertEquals("0\n", changes[1].contentChanges.single().text)
        assertEquals("0\none\n2\n", peer.all<DidSaveTextDocumentParams>().single().text)
        assertFalse(fixture.server.client.isManaged(uri))
        fixture.stop()
    }

    @Test
    fun `file changes that a registered watcher matches reach the server until it unregisters`() {
        val peer = Peer()
        val fixture = Fixture(emptyMap(), peer.Descriptor())
        // Matches .ts files and only creation and deletion, so a content change is not reported.
        val options = DidChangeWatchedFilesRegistrationOptions(listOf(FileSystemWatcher(Either.forLeft("**/*.ts"), WatchKind.Create + WatchKind.Delete)))
        peer.client.registerCapability(RegistrationParams(listOf(Registration("w", "workspace/didChangeWatchedFiles", options)))).get()
        val base = fixture.project.baseDir
        // y.md falls outside the glob, and writing x.ts's content is a kind the watcher does not
        // ask for, so exactly two events are expected: x.ts created and then deleted.
        val created = fixture.onEdt { base.createChildData(null, "x.ts").also { base.createChildData(null, "y.md"); it.setBinaryContent(ByteArray(1)) } }
        fixture.onEdt { created.delete(null) }
        await("two changes") { peer.all<DidChangeWatchedFilesParams>().size == 2 }
        val uri = DocumentUri.of(created).uri
        assertEquals(listOf(FileEvent(uri, FileChangeType.Created), FileEvent(uri, FileChangeType.Deleted)), peer.all<DidChangeWatchedFilesParams>().flatMap { it.changes })

        peer.client.unregisterCapability(UnregistrationParams(listOf(Unregistration("w", "workspace/didChangeWatchedFiles")))).get()
        fixture.onEdt { base.createChildData(null, "z.ts") }
        // A short pause gives any event time to arrive before the count is checked.
        Thread.sleep(200)
        assertEquals(2, peer.all<DidChangeWatchedFilesParams>().size)
        fixture.stop()
    }

    @Test
    fun `a change of the project's folders reaches a server that supports it`() {
        val peer = Peer(ServerCapabilities().apply {
            // Change notifications must be declared for the client to send workspace-folder
            // changes.
            workspace = WorkspaceServerCapabilities(WorkspaceFoldersOptions().apply { setChangeNotifications(true) })
        })
        val fixture = Fixture(mapOf("sub/a.txt" to ""), peer.Descriptor())
        val sub = fixture.file("sub")
        // Adding sub and removing the base directory give two separate notifications, the first
        // with only an addition and the second with only a removal.
        ProjectRootManager.getInstance(fixture.project).addContentRoot(sub)
        ProjectRootManager.getInstance(fixture.project).removeContentRoot(fixture.project.baseDir)
        await("two changes") { peer.all<DidChangeWorkspaceFoldersParams>().size == 2 }
        val (added, removed) = peer.all<DidChangeWorkspaceFoldersParams>().map { it.event }
        assertEquals(listOf(DocumentUri.of(sub).uri), added.added.map { it.uri })
        assertEquals(listOf(DocumentUri.of(fixture.project.baseDir).uri), removed.removed.map { it.uri })
        fixture.stop()
    }

    @Test
    fun `file operations reach a server whose filters match the file`() {
        // One filter set shared by willCreate, didCreate and didDelete, and later by the dynamic
        // didRenameFiles registration.
        val filters = FileOperationOptions(listOf(FileOperationFilter(FileOperationPattern("**/*.ts"))))
        val peer = Peer(ServerCapabilities().apply {
            workspace = WorkspaceServerCapabilities().apply {
                fileOperations = FileOperationsServerCapabilities().apply { willCreate = filters; didCreate = filters; didDelete = filters }
            }
        })
        val fixture = Fixture(mapOf("log.txt" to "", "sub/k.txt" to ""), peer.Descriptor())
        val log = DocumentUri.of(fixture.file("log.txt")).uri
        // The peer answers willCreateFiles with this edit into log.txt.
        peer.willCreateEdit = WorkspaceEdit(mapOf(log to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "created\n"))))
        val base = fixture.project.baseDir
        val created = fixture.onEdt { base.createChildData(null, "x.ts").also { base.createChildData(null, "y.md") } }
        // Checked without waiting, because the will-create edit has been applied before
        // createChildData returns.
        assertEquals("created\n", FileDocumentManager.getInstance().getDocument(fixture.file("log.txt"))!!.text)
        val uri = DocumentUri.of(created).uri
        await("the creation") { peer.all<CreateFilesParams>().isNotEmpty() }
        assertEquals(listOf(uri), peer.all<CreateFilesParams>().flatMap { it.files }.map { it.uri })

        // didRenameFiles is not among the static capabilities, and registering it now makes the
        // move below reported.
        peer.client.registerCapability(RegistrationParams(listOf(Registration("r", "workspace/didRenameFiles", filters)))).get()
        fixture.onEdt { created.move(null, fixture.file("sub")); fixture.file("sub/x.ts").delete(null) }
        await("the deletion") { peer.all<DeleteFilesParams>().isNotEmpty() }
        val moved = DocumentUri.of(fixture.dir.resolve("sub/x.ts").toUri().toString()).uri
        // The move counts as a rename from the old URI to the one under sub.
        assertEquals(listOf(FileRename(uri, moved)), peer.all<RenameFilesParams>().flatMap { it.files })
        assertEquals(listOf(moved), peer.all<DeleteFilesParams>().flatMap { it.files }.map { it.uri })
        fixture.stop()
    }
}
