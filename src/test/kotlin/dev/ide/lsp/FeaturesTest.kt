/*
 * Checks the editor features built on servers: code actions, extend selection, rename, goto class
 * and symbol, and the structure view. Most tests share one Fixture, ts, whose files are set up
 * once for the class and stopped after all tests. The other tests build a Fixture around a Peer
 * whose answers are set beforehand. Answers to dialogs are fed through Messages.input, one line
 * per question.
 */
package dev.ide.lsp

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.ide.lsp.features.selectionRange.LanguageServerExtendWordSelectionHandler
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel
import dev.j_a.ide.lsp.features.rename.LanguageServerRenamerFactory
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerGotoClassContributor
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerGotoSymbolContributor
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerGotoSymbolModuleRenderFactory
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerNavigationItem
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FeaturesTest {
    /**
     * Offsets below are found in this text with indexOf, so changes to it carry over to the tests.
     */
    private val a = "const x = 1;\nexport class Greeter {\n  greet(name: string) {\n    return \"Hello \" + name;\n  }\n}\nexport function makeGreeter() {\n  return new Greeter();\n}\n"
    private val ts = Fixture(mapOf(
        "tsconfig.json" to "{ \"compilerOptions\": { \"jsx\": \"preserve\" } }", "a.ts" to a, "e.ts" to "", "b.py" to "",
        "r.ts" to "export class Box {}\nexport const box = new Box();\n", "i.ts" to "export class Item {}\nexport const item = new Item();\n",
        "b.tsx" to "export const App = () => <div>hi</div>;\n", "c.ts" to "export function f() {\n  const unused = 1;\n  return 2;\n}\n",
    ))

    @AfterAll
    fun stop() = ts.stop()

    /**
     * The document's current text, which shows what an edit or rename wrote.
     */
    private fun text(fixture: Fixture, name: String) = FileDocumentManager.getInstance().getDocument(fixture.file(name))!!.text

    /**
     * Opens the file with the caret at [offset] and returns a DataContext that answers only
     * project, editor and virtualFile, with null for any other key.
     */
    private fun context(fixture: Fixture, name: String, offset: Int) = fixture.open(name, offset).let { editor ->
        DataContext { mapOf("project" to fixture.project, "editor" to editor, "virtualFile" to fixture.file(name))[it] }
    }

    /**
     * Goes through the interactive path: the single renamer asks for the new name, which is read
     * from [input].
     */
    private fun rename(fixture: Fixture, name: String, offset: Int, input: String) {
        val renamer = LanguageServerRenamerFactory().createRenamers(context(fixture, name, offset)).single()
        Messages.input = input.reader().buffered()
        fixture.onEdt { renamer.performRename() }
    }

    @Test
    fun `a code action's command runs on the server, which applies the refactoring`() {
        val editor = ts.open("c.ts", 32)
        val file = PsiFile(ts.project, ts.file("c.ts"))
        Messages.input = "1\n".reader().buffered()
        ts.onEdt { LanguageServerPlaceholderIntention().invoke(ts.project, editor, file) }
        assertFalse("unused" in text(ts, "c.ts"))
        // The chosen action's command runs on the server, which sends back an edit moving the
        // declaration into a new f.ts.
        assertTrue("const unused = 1" in text(ts, "f.ts"))
    }

    @Test
    fun `code actions - none without a server, a hint without actions, an edit and a command carried out`() {
        val intention = LanguageServerPlaceholderIntention()
        // No server handles .py, so the intention is not offered.
        assertFalse(intention.isAvailable(ts.project, ts.open("b.py"), PsiFile(ts.project, ts.file("b.py"))))
        val peer = Peer(ServerCapabilities().apply { setCodeActionProvider(true) })
        val fixture = Fixture(mapOf("a.txt" to "a"), peer.Descriptor(), "1\n")
        val editor = fixture.open("a.txt")
        val file = PsiFile(fixture.project, fixture.file("a.txt"))
        // The peer has no actions yet, so a hint is shown instead.
        fixture.onEdt { intention.invoke(fixture.project, editor, file) }
        assertTrue("[hint] No code actions at the caret" in fixture.shown)
        val edit = WorkspaceEdit(mapOf(DocumentUri.of(fixture.file("a.txt")).uri to listOf(TextEdit(Range(Position(0, 1), Position(0, 1)), "b"))))
        // An action with both an edit and a command: the edit inserts b after a, and the command
        // reaches the peer as executeCommand.
        peer.codeActions = listOf(Either.forRight(CodeAction("Fix").apply { this.edit = edit; command = Command("Run", "peer.run") }))
        fixture.onEdt { intention.invoke(fixture.project, editor, file) }
        assertEquals("ab", editor.document.text)
        assertEquals("peer.run", peer.all<ExecuteCommandParams>().single().command)
        fixture.stop()
    }

    @Test
    fun `extend selection grows from the identifier to the class`() {
        // One character into name in return "Hello " + name;.
        val offset = a.indexOf("name;") + 1
        val element = PsiFile(ts.project, ts.file("a.ts"))
        val handler = LanguageServerExtendWordSelectionHandler()
        val ranges = handler.select(element, a, offset, ts.open("a.ts", offset)).map { it.substring(a) }
        assertEquals("name", ranges.first())
        assertTrue("\"Hello \" + name" in ranges)
        assertTrue(ranges.any { it.startsWith("export class Greeter") })
        // Each range is at least as long as the one before it, so the list grows outward.
        assertTrue(ranges.zipWithNext().all { (inner, outer) -> outer.length >= inner.length })
        assertFalse(handler.canSelect(PsiFile(ts.project, ts.file("b.py"))))
    }

    @Test
    fun `rename by name renames the class at its declaration and its uses`() {
        // Offset 15 is inside Box, and TestableRenamer takes the new name directly instead of
        // asking.
        val renamer = LanguageServerRenamerFactory().createRenamers(context(ts, "r.ts", 15)).single() as TestableRenamer
        ts.onEdt { renamer.performRename("Crate") }
        assertEquals("export class Crate {}\nexport const box = new Crate();\n", text(ts, "r.ts"))
        // A file without a server gets no renamer.
        assertTrue(LanguageServerRenamerFactory().createRenamers(context(ts, "b.py", 0)).isEmpty())
    }

    @Test
    fun `rename asks for the new name, through linked ranges where the server links them`() {
        // Offset 15 is inside Item, which is renamed in its declaration and in its use.
        rename(ts, "i.ts", 15, "Thing\n")
        assertEquals("export class Thing {}\nexport const item = new Thing();\n", text(ts, "i.ts"))
        // Offset 27 is in div of <div>; the server links the opening and closing tag names, so
        // both change.
        rename(ts, "b.tsx", 27, "span\n")
        assertEquals("export const App = () => <span>hi</span>;\n", text(ts, "b.tsx"))
        // A numeric literal cannot be renamed, so a hint is shown instead.
        rename(ts, "a.ts", a.indexOf("1;"), "")
        assertTrue(Regex("\\[hint] .*You cannot rename this element").containsMatchIn(ts.shown))
    }

    @Test
    fun `rename errors of the server and of a read-only document are notified`() {
        val peer = Peer(ServerCapabilities().apply { setRenameProvider(true) })
        val fixture = Fixture(mapOf("a.txt" to "word"), peer.Descriptor())
        // The peer declares rename support but is expected to fail the request, which shows as a
        // RenameError notification.
        rename(fixture, "a.txt", 1, "other\n")
        assertTrue("[notification ERROR] language.server.RenameError" in fixture.shown)
        val document = ts.open("r.ts").document
        // With r.ts read-only the rename fails and is notified the same way. Writability is
        // restored before the assertion so that later tests can edit r.ts.
        document.isWritable = false
        ts.onEdt { (LanguageServerRenamerFactory().createRenamers(context(ts, "r.ts", 15)).single() as TestableRenamer).performRename("Bin") }
        document.isWritable = true
        assertEquals(2, Regex("ERROR] language.server.RenameError").findAll(ts.shown).count())
        fixture.stop()
    }

    @Test
    fun `goto class lists the classes that match and navigates to one, goto symbol the functions`() {
        val contributor = LanguageServerGotoClassContributor()
        // Only the class Greeter matches gre here, while the function makeGreeter is found through
        // goto symbol.
        assertEquals(listOf("Greeter"), contributor.getNames(ts.project, false).filter { it.contains("gre", ignoreCase = true) })
        val item = contributor.getItemsByName("Greeter", "Gre", ts.project, false).single() as LanguageServerNavigationItem
        // The module text shown beside an item is its file name.
        assertEquals("a.ts", LanguageServerGotoSymbolModuleRenderFactory().getModuleTextWithIcon(item)!!.text)
        ts.onEdt { item.navigate(true) }
        val editor = FileEditorManager.getInstance(ts.project).selectedTextEditor!!
        assertEquals(1, editor.document.getLineNumber(editor.caretModel.offset))
        assertEquals(1, LanguageServerGotoSymbolContributor().getItemsByName("makeGreeter", "make", ts.project, false).size)
    }

    @Test
    fun `workspace symbols - partial results before the answer, a location resolved, a failed request`() {
        val peer = Peer(ServerCapabilities().apply { setWorkspaceSymbolProvider(WorkspaceSymbolOptions(true)) })
        val fixture = Fixture(mapOf("t.txt" to "a\nb\nc\n"), peer.Descriptor())
        val location = Either.forRight<Location, WorkspaceSymbolLocation>(WorkspaceSymbolLocation(DocumentUri.of(fixture.file("t.txt")).uri))
        // Two partial batches and a final answer, all with a WorkspaceSymbolLocation, which has no
        // range.
        peer.partialSymbols = listOf(listOf(WorkspaceSymbol("one", SymbolKind.Function, location)), listOf(WorkspaceSymbol("two", SymbolKind.Class, location)))
        peer.symbols = listOf(WorkspaceSymbol("three", SymbolKind.Function, location))
        peer.resolvedRange = Range(Position(2, 0), Position(2, 1))
        val items = LanguageServerGotoSymbolContributor().findItems(fixture.project, "")
        // The partial batches come first, in arrival order, and the final answer follows them.
        assertEquals(listOf("one", "two", "three"), items.map { it.name })
        fixture.onEdt { items[2].navigate(true) }
        assertEquals(4, FileEditorManager.getInstance(fixture.project).selectedTextEditor!!.caretModel.offset)
        peer.symbols = emptyList()
        // With peer.symbols emptied the request is expected to fail and findItems to throw, and no
        // session may be left afterwards.
        assertThrows(Exception::class.java) { LanguageServerGotoSymbolContributor().findItems(fixture.project, "") }
        assertTrue(fixture.server.sessions.isEmpty())
        fixture.stop()
    }

    @Test
    fun `the structure view nests the document symbols and moves the caret to one`() {
        ts.open("a.ts")
        val model = LanguageServerStructureViewModel(ts.project, ts.file("a.ts"))
        // Symbols load in the background, and join waits for them before the tree is read.
        runBlocking { model.loading.join() }
        assertEquals(setOf("x", "Greeter", "makeGreeter"), model.root.children.map { it.presentableText }.toSet())
        // greet is nested under Greeter as the class's only child.
        val greet = model.root.children.single { it.presentableText == "Greeter" }.children.single()
        assertEquals("greet", greet.presentableText)
        ts.onEdt { greet.navigate(true) }
        // Navigating moves the caret to the symbol's start, the offset of greet(.
        assertEquals(a.indexOf("greet("), FileEditorManager.getInstance(ts.project).selectedTextEditor!!.caretModel.offset)

        ts.open("e.ts")
        val empty = LanguageServerStructureViewModel(ts.project, ts.file("e.ts"))
        runBlocking { empty.loading.join() }
        // An empty file gives an empty tree.
        assertTrue(empty.root.children.isEmpty())
        val fixture = Fixture(mapOf("a.txt" to "a"), Peer().Descriptor())
        // A Peer without document-symbol support gives an empty root, read here without joining
        // loading.
        assertTrue(LanguageServerStructureViewModel(fixture.project, fixture.file("a.txt")).root.children.isEmpty())
        fixture.stop()
    }
}
