/*
 * Sets up a test project on disk with a running language server for it, and gives tests ways to
 * drive the UI thread and to wait for results. The constructor writes the files into a fresh
 * temporary folder, builds the project on it, subscribes to pushed diagnostics, and only then
 * starts the server. It blocks until the start returns. Everything printed to Messages.output goes
 * to one buffer that all fixtures in the JVM share, so [shown] also holds text from earlier
 * fixtures. [await] polls a condition for tests that wait on the server's asynchronous answers.
 */
package dev.ide.lsp

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LanguageServerHolder
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import example.TypeScriptDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.PublishDiagnosticsParams
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.fail

/** A project in a new folder holding [files], with one server started for it; what the IDE shows is kept in [shown]. */
class Fixture(files: Map<String, String>, descriptor: LanguageServerDescriptor<*> = TypeScriptDescriptor(), input: String = "") {
    val dir: Path = Files.createTempDirectory("lsp")
    val project: Project
    /**
     * Filled on whatever thread publishes on the bus while tests read it, hence a copy-on-write
     * list.
     */
    val diagnostics = CopyOnWriteArrayList<PublishDiagnosticsParams>()
    /** What the IDE showed meanwhile, of this fixture and of any other. */
    val shown get() = output.toString()

    init {
        ApplicationManager.getApplication().isUnitTestMode = true
        // Messages.input is global, so each new fixture replaces the answers of the previous one
        // before its server can ask anything.
        Messages.input = input.reader().buffered()
        // Parent folders are created first so names with folders such as "src/a.ts" can be
        // written; for a plain name the parent is [dir] itself.
        files.forEach { (name, text) -> Files.createDirectories(dir.resolve(name).parent); Files.writeString(dir.resolve(name), text) }
        project = Project(LocalFileSystem.getInstance().findFileByPath(dir.toString())!!)
        // Subscribed before the server starts, so diagnostics pushed during the start are not
        // lost.
        project.messageBus.connect().subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                diagnostics.add(params)
            }
        })
        runBlocking { manager.start(descriptor) }
    }

    val manager get() = LanguageServerManager.getInstance(project)
    /**
     * single() throws unless exactly one server configuration exists, so this only works for
     * fixtures that start one server.
     */
    val server get() = manager.findServerConfigurations { true }.single() as LanguageServerHolder<*>

    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath(dir.resolve(name).toString())!!

    fun open(name: String, offset: Int = 0): Editor = onEdt { FileEditorManager.getInstance(project).openFile(file(name), true).first() }
        .apply { caretModel.moveToOffset(offset) }

    fun <T> onEdt(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.EDT, block)

    fun stop() = runBlocking { manager.stop() }

    companion object {
        /**
         * Created once, when the class is first used, and never cleared.
         */
        private val output = ByteArrayOutputStream().also { Messages.output = PrintStream(it, true) }
    }
}

/** Waits up to 20 seconds for [condition]. */
fun await(what: String, condition: () -> Boolean) {
    // The condition is checked before any sleep, so one that is already true returns at once;
    // otherwise it is rechecked every 20 ms until the deadline fails the test.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail<Unit>("waited in vain for $what")
        Thread.sleep(20)
    }
}
