/*
 * Implements the IDE rename action on top of language servers. The interactive entry point runs
 * under a modal progress: it first asks servers for linked editing ranges and opens the platform
 * rename dialog on the first non-empty answer. Otherwise it falls back to an input dialog seeded
 * from a server's prepareRename result. Chosen names go to requestRename, which applies the
 * server's workspace edit in a write command and reports failures as notifications. Offsets become
 * LSP positions per server because each configuration has its own position encoding; document
 * reads run in read actions and UI calls on the EDT.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.refactoring.rename.impl.showDialogAndRename
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * A renamer that delegates the rename to the first language server able to handle it,
 * either via linked editing ranges or via the rename request of the language server.
 */
internal class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
    /**
     * Resolved through the message bundle; the interactive rename also uses this text as the
     * prompt of its input dialog.
     */
    override fun getPresentableText(): String {
        return LanguageServerMessageBundle.i18n(decodeString(-12153, -6903))
    }

    /**
     * Must run on the EDT, and returns silently when the data context lacks a project, editor or
     * file. The caret offset is captured once, before the modal progress starts, so every server
     * is asked about the same location.
     */
    override fun performRename() {
        ThreadingAssertions.assertEventDispatchThread()
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        val fileUri = DocumentUri.of(virtualFile)

        // The blocking modal progress keeps the EDT waiting while the suspending server requests
        // run. The dialog-based rename runs only when no server returns a non-empty linked editing
        // range.
        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decodeString(-12154, 23009)),
        ) {
            if (!renameWithLinkedEditingRanges(project, fileUri, virtualFile, editor, document, offset)) {
                performInteractiveLanguageServerRename(project, virtualFile, editor, offset, fileUri)
            }
        }
    }

    /**
     * Non-interactive variant that applies newName directly with no dialogs. The assert only fires
     * when JVM assertions are enabled.
     */
    override fun performRename(newName: String) {
        assert(ApplicationManager.getApplication().isUnitTestMode) {
            decodeString(-12145, -21688)
        }
        ThreadingAssertions.assertEventDispatchThread()
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
        val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
        val virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
        val document = editor.document
        val offset = editor.caretModel.offset

        val fileUri = DocumentUri.of(virtualFile)

        // Only servers where both the server and the client side support rename are used; with
        // none, the method returns before any progress is shown.
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { supportsRename(virtualFile, it) }

        if (configurations.isEmpty()) {
            return
        }

        runWithModalProgressBlocking(
            project,
            LanguageServerMessageBundle.i18n(decodeString(-12148, 11262)),
        ) {
            val textDocument = fileUri.asIdentifier()
            // Servers are tried in order. A false from requestRename (read-only file or server
            // error, both already notified) moves on to the next server, and true stops the loop.
            // The position is recomputed per server because encodings can differ.
            for (configuration in configurations) {
                val position = readAction { offsetToPosition(configuration, document, offset) }
                if (requestRename(configuration, textDocument, position, newName)) {
                    break
                }
            }
        }
    }

    /**
     * The first server whose per-server overload returns true ends the method without a hint. If
     * every server returns false, or there are none, an error hint is shown at the caret.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        virtualFile: VirtualFile,
        editor: Editor,
        offset: Int,
        fileUri: DocumentUri,
    ) {
        val configurations = LanguageServerManager.getInstance(project)
            .findServerConfigurations { supportsRenameRequest(virtualFile, it) }

        // A ResponseErrorException escaping the loop ends it, so later servers are not tried, and
        // its message becomes the hint text.
        var renameException: ResponseErrorException? = null
        try {
            val textDocument = fileUri.asIdentifier()
            for (configuration in configurations) {
                val result = performInteractiveLanguageServerRename(
                    project, configuration, editor, offset, virtualFile, textDocument
                )
                if (result) return
            }
        } catch (exception: ResponseErrorException) {
            renameException = exception
        }

        // Inform the user that we could not perform a rename
        withContext(Dispatchers.EDT) {
            // The platform's generic wrong-caret-position message is used when no server error
            // carrying a message was caught.
            val message = renameException?.responseError?.message
                ?: RefactoringBundle.message("error.wrong.caret.position.symbol.to.refactor")
            HintManager.getInstance().showErrorHint(editor, message)
        }
    }

    /**
     * Returns false when this server cannot rename at the position, so the caller tries the next
     * one. Returns true once the input dialog has been shown, even if the user cancelled it.
     */
    private suspend fun performInteractiveLanguageServerRename(
        project: Project,
        configuration: LanguageServerConfiguration<*>,
        editor: Editor,
        offset: Int,
        virtualFile: VirtualFile,
        textDocument: TextDocumentIdentifier,
    ): Boolean {
        val position = readAction { offsetToPosition(configuration, editor, offset) }

        // prepareRename is only sent when the server supports it. Otherwise prepareResult stays
        // null and prepareRenameText falls back to the client's identifier lookup.
        val prepareSupported = configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
        val prepareResult = if (prepareSupported) {
            configuration.sendRequestAsync { server ->
                server.textDocumentService.prepareRename(PrepareRenameParams(textDocument, position))
            }
        } else {
            null
        }

        // the server supports prepareRename, but rejected a rename at this position
        if (prepareSupported && prepareResult == null) {
            return false
        }

        // Reads the document, hence the read action. A null text (no range found, or the server
        // declined default behavior) counts as not handled.
        val renameText = readAction {
            prepareRenameText(editor, prepareResult, configuration, offset)
        } ?: return false

        // A null newName means the dialog was cancelled and nothing is sent. The result of
        // requestRename is ignored here because failures already produced a notification.
        withContext(Dispatchers.EDT) {
            val newName = Messages.showInputDialog(
                project,
                presentableText,
                RefactoringBundle.message("rename.title"),
                null,
                renameText,
                null
            )
            if (newName != null) {
                requestRename(configuration, textDocument, position, newName)
            }
        }

        return true
    }

    /**
     * Sends the rename request to the given server and applies the returned workspace edit inside a write command.
     * Returns false if the rename failed.
     */
    suspend fun requestRename(
        configuration: LanguageServerConfiguration<*>,
        textDocument: TextDocumentIdentifier,
        position: Position,
        newName: String
    ): Boolean {
        // A null workspace edit from the server is treated as success with nothing to apply.
        try {
            val edit = configuration.sendRequestAsync { server ->
                server.textDocumentService.rename(RenameParams(textDocument, position, newName))
            } ?: return true

            val project = configuration.project
            // The write command groups every change of the workspace edit into one undoable
            // command.
            writeCommandAction(project, RefactoringBundle.message(decodeString(-12150, 17964))) {
                applyWorkspaceEdit(configuration, edit)
            }
        } catch (readonlyException: ReadOnlyModificationException) {
            configuration.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(-12156, -11143)),
                    LanguageServerMessageBundle.i18n(decodeString(-12152, 2832)),
                    NotificationType.ERROR
                )
                .notify(configuration.project)
            return false
        } catch (renameException: ResponseErrorException) {
            // With a server message, the error code and the HTML-escaped message are combined into
            // the notification text; without one, a generic text is used. Both cases notify the
            // same rename error group.
            val message = if (renameException.responseError?.message != null) {
                LanguageServerMessageBundle.i18n(
                    decodeString(-12149, 26710),
                    renameException.responseError!!.code,
                    MarkupEscaping.escapeForHtml(renameException.responseError!!.message),
                )
            } else {
                LanguageServerMessageBundle.i18n(decodeString(-12151, 176))
            }

            configuration.descriptor.clientCustomization.windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.RenameError)
                .createNotification(
                    LanguageServerMessageBundle.i18n(decodeString(-12155, 13035)),
                    message,
                    NotificationType.ERROR
                )
                .notify(configuration.project)
            return false
        }
        return true
    }

    /**
     * Performs a rename using linked editing ranges and returns true if a linked editing range provider was able to handle
     * the rename operation.
     */
    private suspend fun renameWithLinkedEditingRanges(
        project: Project, fileUri: DocumentUri, virtualFile: VirtualFile, editor: Editor, document: Document, offset: Int
    ): Boolean {
        // Only servers supporting linked editing ranges on both the server and the client side are
        // queried, in the order the manager returns them.
        val configurations =
            LanguageServerManager.getInstance(project).findServerConfigurations { supportsLinkedEditingRange(virtualFile, it) }

        var matchingServer: LanguageServerConfiguration<*>? = null
        var matchingResponse: LinkedEditingRanges? = null
        var matchingRange: TextRange? = null

        // The first server answering with at least one range wins; a null or empty answer moves on
        // to the next server. Each request uses a position built with that server's encoding.
        for (configuration in configurations) {
            val position = readAction { offsetToPosition(configuration, document, offset) }

            val request = LinkedEditingRangeParams().apply {
                textDocument = fileUri.asIdentifier()
                this.position = position
            }

            val response = configuration.sendRequestAsync { server ->
                server.textDocumentService.linkedEditingRange(request)
            }
            if (response == null || response.ranges.isEmpty()) {
                continue
            } else {
                matchingResponse = response
                matchingServer = configuration
                // Only the first range is converted here; its text becomes the current name shown
                // by the target, while the whole response is stored in the target.
                matchingRange = readAction { linkedRangeOf(configuration, document, response) }
                break
            }
        }

        // No server offered ranges, so false makes the caller fall back to the interactive rename.
        val resultRange = matchingRange ?: return false

        // The non-null assertions hold because matchingServer and matchingResponse are assigned in
        // the same branch as matchingRange.
        val target = LinkedEditingRangeTarget(
            resultRange.subSequence(document.charsSequence).toString(),
            DocumentUri.of(virtualFile),
            offset,
            matchingServer!!.id,
            matchingResponse!!
        )

        withContext(Dispatchers.EDT) {
            // If the editor has no project, no dialog appears, but true is still returned, so the
            // fallback rename is skipped.
            editor.project?.let { showDialogAndRename(it, target) }
        }

        return true
    }

    /**
     * Checks both the server's rename capability and the client's rename capability for this file.
     */
    private fun supportsRename(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean {
        return configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
    }

    /**
     * Performs the same capability check as supportsRename; this one selects servers for the
     * interactive path.
     */
    private fun supportsRenameRequest(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean {
        return configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)
    }

    /**
     * Reads the editor's document, so callers wrap it in a read action.
     */
    private fun offsetToPosition(configuration: LanguageServerConfiguration<*>, editor: Editor, offset: Int): Position {
        return configuration.positionEncoding.toPosition(editor.document, offset)
    }

    /**
     * Maps a prepareRename answer to the text shown as the dialog's initial value. For the line
     * "val foo = 1", a Range result from character 4 to 7 yields "foo". A null answer means
     * prepareRename was not sent, and the client's identifier lookup at the caret is used.
     */
    private fun prepareRenameText(
        editor: Editor,
        prepareResult: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
        configuration: LanguageServerConfiguration<*>,
        offset: Int
    ): String? {
        val document = editor.document
        val renameRange = when {
            prepareResult == null -> {
                configuration.descriptor.clientCustomization.languageSyntaxSupport
                    .findIdentifierRange(document, offset, null)
            }

            // A plain Range and a PrepareRenameResult both carry a range that is converted with
            // the server's position encoding; any placeholder in the result is not used.
            prepareResult.isFirst -> {
                rangeToTextRange(configuration.positionEncoding, document, prepareResult.first)
            }

            prepareResult.isSecond -> {
                rangeToTextRange(configuration.positionEncoding, document, prepareResult.second.range)
            }

            // A default-behavior answer with the flag false falls through to null, which the
            // caller treats as this server not handling the rename.
            prepareResult.isThird && prepareResult.third.isDefaultBehavior -> {
                configuration.descriptor.clientCustomization.languageSyntaxSupport
                    .findIdentifierRange(document, offset, null)
            }

            else -> null
        }

        // A null range yields null instead of an empty name.
        return renameRange?.subSequence(document.charsSequence)?.toString()
    }

    private fun applyWorkspaceEdit(configuration: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        // Converts the edit's ranges with this server's position encoding; requestRename calls it
        // inside its write command.
        WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, edit)
    }

    private fun supportsLinkedEditingRange(file: VirtualFile, configuration: LanguageServerConfiguration<*>): Boolean {
        return configuration.isSupported(
            file,
            ServerFeatures.TextDocument.linkedEditingRange,
            ClientFeatures.TextDocument.linkedEditingRanges
        )
    }

    /**
     * Document-based overload for callers holding a Document instead of an Editor; it also reads
     * the document and needs a read action.
     */
    private fun offsetToPosition(configuration: LanguageServerConfiguration<*>, document: Document, offset: Int): Position {
        return configuration.positionEncoding.toPosition(document, offset)
    }

    private fun linkedRangeOf(
        configuration: LanguageServerConfiguration<*>,
        document: Document,
        response: LinkedEditingRanges
    ): TextRange {
        // Only the first range of the response is used; the other linked ranges are not inspected
        // here.
        return rangeToTextRange(configuration.positionEncoding, document, response.ranges.first())
    }

    /**
     * encodedStrings is filled once in init. decodedStrings caches each decoded result per slot,
     * so later decodeString calls for the same slot return the cached interned string.
     */
    private companion object {
        // xor masks applied by character position when unpacking the encoded string tables
        private val SEGMENT_MASKS = intArrayOf(57, 35, 99, 84, 117, 45, 84)

        // substitution table selected by the first character of an encoded string
        private val KEY_TABLE = intArrayOf(
            253, 41, 193, 6, 47, 146, 72, 221, 65, 128, 207, 237, 107, 152, 55, 112,
            100, 177, 209, 3, 191, 201, 106, 63, 211, 148, 110, 83, 173, 156, 126, 16,
            168, 59, 116, 1, 38, 34, 232, 140, 7, 20, 39, 142, 135, 239, 133, 115,
            46, 2, 181, 123, 224, 130, 62, 118, 104, 5, 252, 175, 69, 222, 160, 109,
            185, 166, 158, 12, 91, 125, 153, 170, 17, 86, 195, 205, 198, 57, 216, 103,
            217, 35, 54, 24, 28, 174, 178, 48, 179, 80, 229, 132, 219, 30, 4, 127,
            157, 141, 71, 180, 31, 169, 154, 49, 131, 76, 155, 171, 244, 145, 53, 27,
            11, 176, 9, 117, 92, 32, 101, 42, 134, 122, 137, 8, 23, 240, 95, 98,
            70, 58, 183, 14, 172, 50, 143, 111, 0, 15, 190, 251, 220, 147, 77, 200,
            186, 82, 187, 206, 105, 243, 182, 230, 37, 242, 22, 164, 247, 52, 29, 45,
            19, 25, 78, 194, 163, 99, 138, 119, 203, 165, 249, 121, 192, 228, 60, 215,
            184, 67, 73, 139, 223, 233, 254, 94, 88, 167, 74, 227, 36, 149, 250, 214,
            114, 61, 162, 79, 202, 10, 66, 189, 213, 56, 102, 218, 241, 234, 84, 197,
            255, 64, 85, 26, 51, 235, 248, 75, 196, 44, 136, 144, 150, 238, 13, 246,
            108, 120, 68, 231, 159, 90, 161, 236, 18, 96, 199, 210, 81, 245, 124, 40,
            151, 33, 225, 113, 89, 226, 87, 93, 208, 129, 21, 212, 43, 204, 188, 97,
        )

        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * Each segment is preceded by a character whose code is its length. After a segment, the
         * next character gives the following length. When the first table is exhausted, the loop
         * switches to the second table with a new key and initial length, and it stops after the
         * second.
         */
        init {
            val strings = arrayOfNulls<String>(12)
            var count = 0
            // two tables of length-prefixed segments, the first unpacked with key 70, the second with key 25
            var data = ""
            var length = '/'.code
            var key = 70
            var index = -1
            var secondTable = false
            while (data.isNotEmpty()) {
                index++
                val chars = data.substring(index, index + length).toCharArray()
                var position = 0
                do {
                    // The xor key depends on both the table key and the position modulo 7. For
                    // example, position 9 uses SEGMENT_MASKS[2] = 99, so with key 70 the character
                    // is xored with 70 xor 99 = 37.
                    chars[position] = (chars[position].code xor (key xor SEGMENT_MASKS[position % 7])).toChar()
                    position++
                } while (position < chars.size)
                strings[count++] = String(chars).intern()
                index += length
                if (index < data.length) {
                    length = data[index].code
                } else if (!secondTable) {
                    data = ""
                    length = '\''.code
                    key = 25
                    index = -1
                    secondTable = true
                } else {
                    break
                }
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(12)
        }

        /**
         * Decodes (and caches) one of the string constants used by this class.
         */
        private fun decodeString(id: Int, seed: Int): String {
            // Keeps the low 16 bits of id xor the mask. For example, -12153 is 0xFFFFD087, and xor
            // 0xFFFFD08E gives 9, so slot 9. The ids -12145 through -12156 map one-to-one onto
            // slots 0 to 11.
            val slot = (id xor 0xffffd08e.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = (encodedStrings[slot] ?: return "").toCharArray()
                // mix is chosen from KEY_TABLE by the low byte of the first encoded character. The
                // even key starts from the seed's low byte and the odd key from its second byte,
                // each minus mix and wrapped into 0..255. For seed 176 and mix > 0, evenKey = 176
                // - mix and oddKey = 256 - mix.
                val mix = KEY_TABLE[chars[0].code and 0xff]
                var evenKey = (seed and 0xff) - mix
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((seed and 0xffff) ushr 8) - mix
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd indices use separate running keys. After each character, its key is
                // rotated right by 3 bits within a byte (9 becomes 33) and xored with the
                // character just produced, so every output depends on earlier ones.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and stored, so later calls for this slot skip the decoding loop.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
