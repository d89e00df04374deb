// The example: plays the IDE on a folder with typescript-language-server and takes typed commands.
package example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File

/** The plug-in's part: typescript-language-server from node_modules (or -Dlsp.server), for .ts/.tsx/.js/.jsx files. */
class TypeScriptDescriptor : LanguageServerDescriptor<LanguageServer>("typescript", LanguageServer::class.java) {
    override fun isSupported(file: VirtualFile) = file.extension in setOf("ts", "tsx", "js", "jsx")

    override fun getLanguageId(file: VirtualFile) =
        mapOf("tsx" to "typescriptreact", "js" to "javascript", "jsx" to "javascriptreact")[file.extension] ?: "typescript"

    override fun startServerProcess(project: Project): Process {
        val server = System.getProperty("lsp.server") ?: File("node_modules/.bin/typescript-language-server").absolutePath
        return ProcessBuilder(server, "--stdio").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
}

class Example(val project: Project) {
    private val out get() = Messages.output

    fun file(path: String): VirtualFile =
        LocalFileSystem.getInstance().findFileByPath(File(project.basePath, path).path) ?: throw IllegalArgumentException("no file $path")

    fun run(words: List<String>) {
        val args = words.drop(1)
        when (words[0]) {
            "open" -> FileEditorManager.getInstance(project).openFile(file(args[0]), true)
            "print" -> out.print(FileDocumentManager.getInstance().getDocument(file(args[0]))!!.text)
            "restart" -> runBlocking { LanguageServerManager.getInstance(project).restart() }
            "stop" -> runBlocking { LanguageServerManager.getInstance(project).stop() }
            else -> out.println("unknown command: ${words[0]}")
        }
    }
}

fun main(args: Array<String>) {
    val project = Project(LocalFileSystem.getInstance().findFileByPath(args.firstOrNull() ?: ".")!!)
    project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
        override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
            val file = DocumentUri.of(params.uri).findLocalFile()?.name ?: params.uri
            Messages.output.println("[diagnostics] $file: ${params.diagnostics.size}")
            params.diagnostics.forEach { Messages.output.println("  ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.message}") }
        }
    })
    runBlocking { LanguageServerManager.getInstance(project).start(TypeScriptDescriptor()) }
    val example = Example(project)
    Messages.output.println("ready: open FILE, print FILE, restart, stop, quit")
    while (true) {
        val words = Messages.input.readLine()?.trim()?.split(Regex("\\s+"))?.takeIf { it[0].isNotEmpty() } ?: break
        if (words[0] == "quit") break
        try {
            runBlocking(Dispatchers.EDT) { example.run(words) }
        } catch (e: Exception) {
            Messages.output.println("error: $e")
        }
    }
    runBlocking { LanguageServerManager.getInstance(project).stop() }
    ApplicationManager.getApplication()
}
