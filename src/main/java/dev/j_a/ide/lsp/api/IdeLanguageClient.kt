package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The client of one language server, as the IDE sees it.
 */
interface IdeLanguageClient {
    val workDoneSequence: IntWorkDoneSequence

    /** Marks [file] as opened on the server; false if it already was. */
    fun manage(file: VirtualFile): Boolean
    /**
     * Whether the document at [uri] is marked as opened on the server.
     */
    fun isManaged(uri: DocumentUri): Boolean
    fun unmanage(uri: DocumentUri): Boolean

    /** The user cancelled the server's progress [token] in the IDE. */
    fun onProgressCancel(token: Either<String, Int>)
}
