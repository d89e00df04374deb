/*
 * Checks the core of the client end to end: starting, restarting and stopping servers, syncing
 * opened files, and answering the requests a server sends. Tests built on a Peer call peer.client
 * directly and read back what the peer received through peer.all. The others rely on the server
 * the Fixture starts for .ts files. Each test builds its own Fixture and stops it at the end.
 */
package dev.ide.lsp

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.BackgroundableProcessIndicator
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CoreTest {
    @Test
    fun `a started server hears of an opened file and publishes its diagnostics`() {
        // b.py is opened as well, and the last assertions check that only a.ts became managed.
        val fixture = Fixture(mapOf("a.ts" to "const x: number = \"one\";\n", "b.py" to "x = 1\n"))
        fixture.open("b.py")
        fixture.open("a.ts")
        // await polls until the condition holds; assigning the string "one" to a number-typed
        // const is what makes the server report a "not assignable" error.
        await("the type error") { fixture.diagnostics.any { d -> d.diagnostics.any { "not assignable" in it.message } } }
        assertTrue(fixture.server.client.isManaged(DocumentUri.of(fixture.file("a.ts"))))
        assertFalse(fixture.server.client.isManaged(DocumentUri.of(fixture.file("b.py"))))
        fixture.stop()
    }

    @Test
    fun `restart brings the servers back and stop ends their processes`() {
        val fixture = Fixture(mapOf("a.ts" to "let a: string = 1;\n"))
        fixture.open("a.ts")
        val first = fixture.server
        // Restart runs on the EDT, and by the time it returns the first process is already dead.
        fixture.onEdt { fixture.manager.restart() }
        assertFalse(first.process.isAlive)
        val second = fixture.server
        // The restarted server keeps the configuration's id.
        assertEquals(first.id, second.id)
        // Cleared so that only diagnostics published after the restart can end the wait.
        fixture.diagnostics.clear()
        await("diagnostics after the restart") { fixture.diagnostics.any { it.diagnostics.isNotEmpty() } }
        fixture.stop()
        assertFalse(second.process.isAlive)
        // After stop, the manager lists no configuration at all.
        assertTrue(fixture.manager.findServerConfigurations { true }.isEmpty())
    }

    @Test
    fun `the client answers the server's requests`() {
        val peer = Peer()
        // The peer's client calls reach this fixture's client, as the edit applied below shows.
        val fixture = Fixture(mapOf("a.txt" to "hello world\n"), peer.Descriptor())
        val refreshes = mutableListOf<EditorRefreshReason>()
        fixture.project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, uri: DocumentUri?) {
                refreshes.add(reason)
            }
        })
        val uri = DocumentUri.of(fixture.file("a.txt")).uri
        // Both edits use positions in the original text: replacing 6..11 (world) with there and
        // inserting > at 0 gives >hello there, so the second edit must not be shifted by the
        // first.
        val edit = WorkspaceEdit(mapOf(uri to listOf(TextEdit(Range(Position(0, 6), Position(0, 11)), "there"), TextEdit(Range(Position(0, 0), Position(0, 0)), ">"))))
        assertTrue(peer.client.applyEdit(ApplyWorkspaceEditParams(edit)).get().isApplied)
        assertEquals(">hello there\n", FileDocumentManager.getInstance().getDocument(fixture.file("a.txt"))!!.text)
        // Applying the edit also publishes a WorkspaceEdit refresh on the project's message bus.
        await("the refresh") { EditorRefreshReason.WorkspaceEdit in refreshes }

        // Warning and Info messages are shown and Log ones are not, and Info appears as an
        // INFORMATION notification.
        peer.client.showMessage(MessageParams(MessageType.Warning, "careful"))
        peer.client.showMessage(MessageParams(MessageType.Log, "hidden"))
        peer.client.showMessage(MessageParams(MessageType.Info, "noted"))
        await("the message") { "careful" in fixture.shown && "noted" in fixture.shown }
        assertTrue("[notification INFORMATION] language.server.ServerMessage : noted" in fixture.shown)
        assertFalse("hidden" in fixture.shown)
        // No action is chosen, so the request answers null.
        assertNull(peer.client.showMessageRequest(ShowMessageRequestParams(listOf(MessageActionItem("ok")))).get())
        assertTrue(peer.client.showDocument(ShowDocumentParams(uri)).get().isSuccess)
        // The only workspace folder is the project's base directory.
        assertEquals(listOf(DocumentUri.of(fixture.project.baseDir).uri), peer.client.workspaceFolders().get().map { it.uri })
        // One configuration item yields one null value.
        assertEquals("[null]", peer.client.configuration(ConfigurationParams(listOf(ConfigurationItem()))).get().toString())
        // get() waits for the refresh, so its reason is already recorded without await.
        peer.client.refreshCodeLenses().get()
        assertTrue(EditorRefreshReason.CodeLenses in refreshes)

        val file = fixture.file("a.txt")
        // Rename support appears only through dynamic registration and disappears when the same id
        // is unregistered; each get() lets the next check see the change at once.
        assertFalse(fixture.server.isSupported(file, ServerFeatures.TextDocument.rename, null))
        peer.client.registerCapability(RegistrationParams(listOf(Registration("r1", "textDocument/rename")))).get()
        assertTrue(fixture.server.isSupported(file, ServerFeatures.TextDocument.rename, null))
        peer.client.unregisterCapability(UnregistrationParams(listOf(Unregistration("r1", "textDocument/rename")))).get()
        assertFalse(fixture.server.isSupported(file, ServerFeatures.TextDocument.rename, null))
        fixture.stop()
    }

    @Test
    fun `an edit's document changes create, rename and delete files, edits at one offset keep their order, a missing file fails`() {
        val peer = Peer()
        val fixture = Fixture(mapOf("a.txt" to "ab", "old.txt" to "", "gone.txt" to ""), peer.Descriptor())
        fun uri(name: String) = fixture.dir.resolve(name).toUri().toString()
        val at1 = Range(Position(0, 1), Position(0, 1))
        // Applied in list order: CreateFile comes before the edit that fills the new file, and the
        // rename and delete follow the text edits.
        val changes = listOf<Either<TextDocumentEdit, ResourceOperation>>(
            Either.forRight(CreateFile(uri("new/n.txt"))),
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri("new/n.txt"), null), listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), "n")))),
            Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier(uri("a.txt"), null), listOf(TextEdit(at1, "1"), TextEdit(at1, "2")))),
            Either.forRight(RenameFile(uri("old.txt"), uri("new/renamed.txt"))),
            Either.forRight(DeleteFile(uri("gone.txt"))),
        )
        assertTrue(peer.client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(changes))).get().isApplied)
        assertEquals("n", FileDocumentManager.getInstance().getDocument(fixture.file("new/n.txt"))!!.text)
        // Two inserts at the same offset 1 of "ab" keep their list order, so 1 then 2 gives
        // "a12b".
        assertEquals("a12b", FileDocumentManager.getInstance().getDocument(fixture.file("a.txt"))!!.text)
        assertTrue(fixture.file("new/renamed.txt").isValid)
        assertFalse(java.nio.file.Files.exists(fixture.dir.resolve("old.txt")) || java.nio.file.Files.exists(fixture.dir.resolve("gone.txt")))
        val missing = WorkspaceEdit(mapOf(uri("none.txt") to listOf(TextEdit(at1, "x"))))
        // An edit for a file that does not exist fails the request, which get() surfaces as
        // ExecutionException.
        assertThrows(java.util.concurrent.ExecutionException::class.java) { peer.client.applyEdit(ApplyWorkspaceEditParams(missing)).get() }
        fixture.stop()
    }

    @Test
    fun `work-done progress shows in the IDE and cancelling it there reaches the server`() {
        val peer = Peer()
        val fixture = Fixture(emptyMap(), peer.Descriptor())
        // A string token; the second part of the test uses an integer token to cover the other
        // side of the Either.
        val token = Either.forLeft<String, Int>("t1")
        peer.client.createProgress(WorkDoneProgressCreateParams(token)).get()
        // Begin and report combine into one shown line made of the title, the message and the
        // percentage.
        peer.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressBegin().apply { title = "Indexing"; cancellable = true })))
        peer.client.notifyProgress(ProgressParams(token, Either.forLeft(WorkDoneProgressReport().apply { message = "a.ts"; percentage = 40 })))
        await("the progress") { "[progress] Indexing: a.ts 40%" in fixture.shown }
        // Cancelling the IDE's indicator is expected to send WorkDoneProgressCancel with the same
        // token and remove the indicator.
        BackgroundableProcessIndicator.running.single { it.title == "Indexing" }.cancel()
        await("the cancel") { peer.all<WorkDoneProgressCancelParams>().any { it.token == token } }
        assertTrue(BackgroundableProcessIndicator.running.none { it.title == "Indexing" })

        // Token 2 is used without createProgress, and its begin and end still show, ending with
        // Loading done.
        val other = Either.forRight<String, Int>(2)
        peer.client.notifyProgress(ProgressParams(other, Either.forLeft(WorkDoneProgressBegin().apply { title = "Loading" })))
        peer.client.notifyProgress(ProgressParams(other, Either.forLeft(WorkDoneProgressEnd())))
        await("the end") { "Loading done" in fixture.shown }
        fixture.stop()
    }
}
