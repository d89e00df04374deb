// The example: plays the IDE on a folder with typescript-language-server and takes typed commands.
package example

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import dev.ide.lsp.features.codeAction.LanguageServerPlaceholderIntention
import dev.ide.lsp.features.selectionRange.LanguageServerExtendWordSelectionHandler
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.documentSymbol.LanguageServerStructureViewModel
import dev.j_a.ide.lsp.features.rename.LanguageServerRenamerFactory
import dev.j_a.ide.lsp.features.workspaceSymbol.AbstractLanguageServerChooseByNameContributor
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerGotoClassContributor
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerGotoSymbolContributor
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerGotoSymbolModuleRenderFactory
import dev.j_a.ide.lsp.features.workspaceSymbol.LanguageServerNavigationItem
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import kotlin.system.exitProcess

/** The plug-in's part: typescript-language-server from node_modules (or -Dlsp.server), for .ts/.tsx/.js/.jsx files. */
class TypeScriptDescriptor : LanguageServerDescriptor<LanguageServer>("typescript", LanguageServer::class.java) {
    /**
     * Exactly these four extensions are supported; a file with no extension gives null, which is
     * not in the set.
     */
    override fun isSupported(file: VirtualFile) = file.extension in setOf("ts", "tsx", "js", "jsx")

    /**
     * Picks the LSP language id. For example, "jsx" gives "javascriptreact", while "ts" and any
     * other extension fall back to "typescript".
     */
    override fun getLanguageId(file: VirtualFile) =
        mapOf("tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact")[file.extension] ?: "typescript"

    override fun startServerProcess(project: Project): Process {
        // The `lsp.server` property wins. Otherwise the relative default is resolved against the
        // JVM's working directory, not the project folder.
        val server = System.getProperty("lsp.server") ?: File("node_modules/.bin/typescript-language-server").absolutePath
        // The server talks over stdin and stdout. Its stderr is discarded, so unread error output
        // cannot fill a pipe and stall the process.
        return ProcessBuilder(server, "--stdio").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
}

/**
 * Carries out one typed command at a time against `project`, printing results to
 * `Messages.output`.
 */
class Example(val project: Project) {
    /**
     * Read on every use rather than stored.
     */
    private val out get() = Messages.output

    /**
     * Paths are relative to the project base; a missing file fails the command with
     * IllegalArgumentException.
     */
    fun file(path: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByPath(File(project.basePath, path).path) ?: throw IllegalArgumentException("no file $path")

    /**
     * The last classes or symbols listing, kept so that "goto N" can pick entry N.
     */
    private var items: List<LanguageServerNavigationItem> = emptyList()

    /** Opens [path] in an editor with the caret at [offset]. */
    fun editor(path: String, offset: String = "0") =
        FileEditorManager.getInstance(project).openFile(file(path), true).first().apply { caretModel.moveToOffset(offset.toInt()) }

    /**
     * Each operation becomes the resource-operation side of an Either. All of them go into one
     * WorkspaceEdit, applied in a single write command.
     */
    private suspend fun edit(vararg operations: ResourceOperation) =
        writeCommandAction(project, "") { WorkspaceEditApplier.applyWorkspaceEdit(PositionEncoding, WorkspaceEdit(operations.map { Either.forRight(it) })) }

    /**
     * The absolute file URI of a path under the project base, as resource operations expect.
     */
    private fun uri(path: String) = File(project.basePath, path).toPath().toUri().toString()

    private fun goto(contributor: AbstractLanguageServerChooseByNameContributor, pattern: String) {
        // Keeps names containing the pattern in any case; "foo" keeps "MyFoo", and an empty
        // pattern keeps every name.
        val names = contributor.getNames(project, false).filter { it.contains(pattern, ignoreCase = true) }
        // Every item is cast, so a different item type fails the command with ClassCastException.
        items = names.flatMap { contributor.getItemsByName(it, pattern, project, false).toList() }.map { it as LanguageServerNavigationItem }
        // Numbered from 1 to match the N that goto takes.
        items.forEachIndexed { i, item ->
            out.println("${i + 1}. ${item.name} (${LanguageServerGotoSymbolModuleRenderFactory().getModuleTextWithIcon(item)?.text})")
        }
    }

    private fun print(element: StructureViewTreeElement, indent: String) {
        // The symbol kind is appended only for language-server elements; `trimEnd` drops the
        // trailing space when there is none.
        out.println("$indent${element.presentableText} ${(element as? LanguageServerStructureViewModel.Element)?.kind ?: ""}".trimEnd())
        // Each level adds two spaces of indent.
        element.children.forEach { print(it, "$indent  ") }
    }

    /**
     * Missing arguments throw IndexOutOfBoundsException, which main catches and prints. For
     * "type", the words after the offset are joined with single spaces and a literal \n becomes a
     * newline.
     */
    suspend fun run(words: List<String>) {
        val args = words.drop(1)
        // The first word selects the command; unknown words are reported rather than thrown.
        when (words[0]) {
            "open" -> editor(args[0])
            "print" -> out.print(FileDocumentManager.getInstance().getDocument(file(args[0]))!!.text)
            "restart" -> LanguageServerManager.getInstance(project).restart()
            "stop" -> LanguageServerManager.getInstance(project).stop()
            "type" -> editor(args[0]).document.insertString(args[1].toInt(), words.drop(3).joinToString(" ").replace("\\n", "\n"))
            "save" -> FileDocumentManager.getInstance().saveDocument(editor(args[0]).document)
            "close" -> FileEditorManager.getInstance(project).closeFile(file(args[0]))
            "create" -> edit(CreateFile(uri(args[0])))
            "delete" -> edit(DeleteFile(uri(args[0])))
            "move" -> edit(RenameFile(uri(args[0]), uri(args[1])))
            "folder" -> ProjectRootManager.getInstance(project).run { if (args[0] == "add") addContentRoot(file(args[1])) else removeContentRoot(file(args[1])) }
            "actions" -> editor(args[0], args[1]).let { LanguageServerPlaceholderIntention().invoke(project, it, PsiFile(project, file(args[0]))) }
            "select" -> editor(args[0], args[1]).let { editor ->
                val element = PsiFile(project, file(args[0]))
                // Prints every range the handler returns for the caret offset, as start-end
                // followed by its text.
                LanguageServerExtendWordSelectionHandler().select(element, editor.document.charsSequence, args[1].toInt(), editor)
                    .forEach { out.println("${it.startOffset}-${it.endOffset}: ${it.subSequence(editor.document.charsSequence)}") }
            }
            "rename" -> {
                val editor = editor(args[0], args[1])
                // Plays the data context: the renamer factory looks keys up here, and unknown keys
                // give null.
                val data = mapOf("project" to project, "editor" to editor, "virtualFile" to file(args[0]))
                val renamer = LanguageServerRenamerFactory().createRenamers { data[it] }.firstOrNull()
                // Prints a message when the factory offers no renamer.
                renamer?.performRename() ?: out.println("no renamer for ${args[0]}")
            }
            "classes" -> goto(LanguageServerGotoClassContributor(), args.getOrElse(0) { "" })
            "symbols" -> goto(LanguageServerGotoSymbolContributor(), args.getOrElse(0) { "" })
            "goto" -> {
                // N is 1-based; a number outside the last listing throws and is reported by main.
                items[args[0].toInt() - 1].navigate(true)
                val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
                out.println("${editor.virtualFile.name}:${editor.document.getLineNumber(editor.caretModel.offset) + 1}")
            }
            "structure" -> {
                // Opening the editor first sends didOpen, so the server knows the file before the
                // symbols are asked for.
                editor(args[0])
                val model = LanguageServerStructureViewModel(project, file(args[0]))
                // Waits for the symbols to arrive before the tree is printed.
                model.loading.join()
                print(model.root, "")
            }
            else -> out.println("unknown command: ${words[0]}")
        }
    }
}

fun main(args: Array<String>) {
    // The first argument is the project folder, "." by default; `!!` fails when it does not exist.
    val project = Project(LocalFileSystem.getInstance().findFileByPath(args.firstOrNull() ?: ".")!!)
    // Subscribed before the server starts, so early diagnostics are printed too.
    project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            // Falls back to the raw URI when it maps to no local file.
            val file = DocumentUri.of(params.uri).findLocalFile()?.name ?: params.uri
            Messages.output.println("[diagnostics] $file: ${params.diagnostics.size}")
            // LSP positions are 0-based; start 0:4 prints as 1:5.
            params.diagnostics.forEach { Messages.output.println("  ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.message}") }
        }
    })
    // Blocks until the server has been started.
    runBlocking { LanguageServerManager.getInstance(project).start(TypeScriptDescriptor()) }
    val example = Example(project)
    Messages.output.println(
        "ready: open|print|save|close|create|delete|structure FILE, type FILE OFFSET TEXT, move OLD NEW, folder add|remove DIR, " +
            "actions|select|rename FILE OFFSET, classes|symbols PATTERN, goto N, restart, stop, quit"
    )
    while (true) {
        // End of input gives null and a blank line gives [""]; both end the loop. Runs of
        // whitespace separate words.
        val words = Messages.input.readLine()?.trim()?.split(Regex("\\s+"))?.takeIf { it[0].isNotEmpty() } ?: break
        if (words[0] == "quit") break
        try {
            // Each command runs on the EDT and the loop waits for it, so commands never overlap.
            runBlocking(Dispatchers.EDT) { example.run(words) }
        } catch (e: Exception) {
            // Any exception is printed and the loop reads the next command.
            Messages.output.println("error: $e")
        }
    }
    // Stops the server before `exitProcess` ends the JVM, including any threads still running.
    runBlocking { LanguageServerManager.getInstance(project).stop() }
    exitProcess(0)
}
