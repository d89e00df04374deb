/*
 * Builds a structure view of a file from document symbols. The model picks the first running
 * server that offers symbols for the file and starts loading them on the IO dispatcher when it is
 * built. Loaded symbols go into a cache shared by all models and keyed by URI. The root reads that
 * cache each time it is asked for, so it has no children until symbols for the URI arrive.
 * Selecting an element opens the file and moves the caret to the symbol's start, converted with
 * that server's position encoding.
 */
package dev.j_a.ide.lsp.features.documentSymbol

import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LoadDocumentSymbols
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * The structure of [file] from the document symbols of the first running server that offers them; building the
 * model starts loading them, and the tree holds them once [loading] ends.
 */
class LanguageServerStructureViewModel(private val project: Project, private val file: VirtualFile) : StructureViewModel {
    /**
     * The key into the shared symbol cache, in normalized form.
     */
    private val uri = DocumentUri.of(file).uri
    private val configuration = LanguageServerManager.getInstance(project)
        .findServerConfigurations { it.isSupported(file, ServerFeatures.TextDocument.documentSymbol, null) }.firstOrNull()

    /**
     * With no suitable server, loading is an already completed Job, so anything waiting on it
     * returns at once.
     */
    val loading: Job = configuration?.let { CoroutineScope(Dispatchers.IO).launch(block = LoadDocumentSymbols(it, uri)) } ?: Job().apply { complete() }

    override val root: StructureViewTreeElement
        get() = Element(file.name, null, null, symbols[uri].orEmpty().map { if (it.isLeft) element(it.left) else element(it.right) })

    /**
     * Flat symbols have no children and point to their location's range.
     */
    private fun element(symbol: SymbolInformation) = Element(symbol.name, symbol.kind, symbol.location.range, emptyList())

    /**
     * Uses the selection range, usually the symbol's name, so navigation lands on the name rather
     * than the whole body.
     */
    private fun element(symbol: DocumentSymbol): Element =
        Element(symbol.name, symbol.kind, symbol.selectionRange, symbol.children.orEmpty().map(::element))

    /** A symbol; selecting it moves the caret to it. */
    inner class Element(
        override val presentableText: String,
        val kind: SymbolKind?,
        private val range: Range?,
        override val children: List<StructureViewTreeElement>,
    ) : StructureViewTreeElement {
        override val value get() = range

        override fun navigate(requestFocus: Boolean) {
            // Opens the file in an editor, bringing it to focus when requestFocus is true.
            val editor = FileEditorManager.getInstance(project).openFile(file, requestFocus).first()
            // The protocol position is converted to an offset using the server's encoding.
            if (range != null) editor.caretModel.moveToOffset(configuration!!.positionEncoding.toOffset(editor.document, range.start))
        }
    }

    companion object {
        /**
         * Shared by every model and keyed by URI. Each load replaces the entry, and nothing here
         * removes entries.
         */
        private val symbols = ConcurrentHashMap<String, List<Either<SymbolInformation, DocumentSymbol>>>()

        /** Loads the document symbols of [rootUri] for the models of that file. */
        suspend fun loadDocumentSymbols(configuration: LanguageServerConfiguration<*>, rootUri: String?) {
            // A null URI loads nothing.
            rootUri ?: return
            symbols[rootUri] = configuration.sendRequestAsync { it.textDocumentService.documentSymbol(DocumentSymbolParams(TextDocumentIdentifier(rootUri))) }
        }
    }
}
