/*
 * Acts as the IDE side of a Language Server Protocol connection for one server in one project,
 * turning each server request or notification into an IDE action. Capability registrations go into
 * capabilitiesStore; workspace edits run inside a write command; diagnostics and refresh requests
 * are republished on the project message bus; work-done progress goes to ProgressManager, and
 * partial results go to the matching server session. setServer and setConfiguration must run
 * before handlers that read those fields, and several handlers check this first and log an error
 * instead. Dialogs, notifications and document commits switch to the EDT, and log texts come from
 * a string table decoded in the companion.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import dev.j_a.ide.lsp.CapabilitiesStoreImpl
import dev.j_a.ide.lsp.ProgressManager
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.ClientServicesAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either

open class LanguageClientImpl(
    private val project: Project,
    val descriptor: LanguageServerDescriptor<*>,
    override val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities
) : IdeLanguageClient, ClientServicesAdapter {
    /**
     * Late-initialised by setServer; it supplies the coroutine scope for background work and the
     * per-token partial-result sessions.
     */
    private lateinit var server: LanguageServerHolder<*>
    /**
     * Late-initialised by setConfiguration; it supplies position encoding, server info and the
     * argument passed to every message-bus listener.
     */
    private lateinit var configuration: LanguageServerConfiguration<*>
    /**
     * Receives dynamic registrations and unregistrations from the server, one entry at a time.
     */
    val capabilitiesStore: ServerCapabilitiesStore = CapabilitiesStoreImpl()
    /**
     * CopyOnWriteArraySet lets different threads read and change this set without locking, and
     * adding a URI twice keeps one entry, so manage returns false the second time.
     */
    private val managedUris: MutableSet<DocumentUri> = CopyOnWriteArraySet()
    /**
     * cancelServerProgress is handed in as a callback, so a cancel raised by the progress manager
     * is sent back to the server.
     */
    private val progressManager: ProgressManager = ProgressManager(project, this::cancelServerProgress)

    fun setServer(server: LanguageServerHolder<*>) {
        this.server = server
    }

    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    /**
     * A CancellationException is rethrown so coroutine cancellation still propagates, while any
     * other failure during reset is only logged as a warning and swallowed.
     */
    fun resetProgress() {
        try {
            progressManager.reset()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.getInstance(RunSafely.javaClass).warn(decryptString(25338, 30879), e)
        }
    }

    override fun manage(file: VirtualFile) = managedUris.add(DocumentUri.of(file))
    override fun isManaged(uri: DocumentUri) = managedUris.contains(uri)
    /**
     * Returns whether the URI was present; removing a URI that was never managed logs an error and
     * returns false rather than throwing.
     */
    override fun unmanage(uri: DocumentUri) = managedUris.remove(uri).also { removed ->
        if (!removed) LOG.error(decryptString(25332, -14852) + uri)
    }

    /**
     * Only logs when the client did not announce the feature, so the caller goes on handling the
     * message anyway.
     */
    private fun checkFeatureSupported(feature: ClientFeature) {
        if (!clientCapabilities.contains(feature)) LOG.error(decryptString(25334, 31657) + feature)
    }

    override fun onProgressCancel(token: Either<String, Int>) {
        LOG.debug(decryptString(25327, -2417) + token)
        progressManager.cancel(token)
    }

    override suspend fun registerCapabilities(params: RegistrationParams) =
        params.registrations.forEach { capabilitiesStore.register(it) }

    override suspend fun unregisterCapabilities(params: UnregistrationParams) =
        params.unregisterations.forEach { capabilitiesStore.unregister(it) }

    /**
     * Returns true whenever configuration is set and applying the edit does not throw; the editor
     * refresh is launched afterwards without waiting for it.
     */
    override suspend fun applyWorkspaceEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        // Without a configuration there is no position encoding to convert ranges with, so the
        // edit is refused with false.
        if (!::configuration.isInitialized) {
            LOG.error(decryptString(25337, 7222))
            return ApplyWorkspaceEditResponse(false)
        }
        // The server's label names the undoable command; when the label is null, a bundle text is
        // used instead.
        writeCommandAction(project, params.label ?: LanguageServerMessageBundle.i18n(decryptString(25331, 12100))) {
            WorkspaceEditApplier.applyWorkspaceEdit(configuration.positionEncoding, params.edit)
        }
        // Committing all documents on the EDT brings the PSI in line with the edited text before
        // the refresh task reads it.
        withContext(Dispatchers.EDT) {
            PsiDocumentManager.getInstance(project).commitAllDocuments()
        }
        server.scope.launch(block = RefreshEditorTask(this))
        return ApplyWorkspaceEditResponse(true)
    }

    override fun telemetryEvent(`object`: Any?) {
    }

    /**
     * Listeners are told in two phases, receivedPushDiagnostics before
     * afterReceivedPushDiagnostics, and then an editor refresh is requested for just the document
     * named in the params.
     */
    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!::configuration.isInitialized) {
            LOG.error(decryptString(25343, 8255))
            return
        }
        project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC).let { listener ->
            listener.receivedPushDiagnostics(configuration, params)
            listener.afterReceivedPushDiagnostics(configuration, params)
        }
        requestRefresh(
            EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(params.uri)
        )
    }

    /**
     * The message is logged at debug level whether or not it is shown afterwards.
     */
    override suspend fun showMessage(params: MessageParams) {
        descriptor.serverSupport.logger.debug(
            decryptString(25322, -29176) + params.type + decryptString(25324, 2606) + params.message
        )

        // Customization for logging and UI
        val windowUserInterfaceSupport = descriptor.clientCustomization.windowUserInterfaceSupport
        // The customization chooses the display for each message: Suppressed drops it,
        // Notification shows a balloon, and any other type opens a modal dialog.
        val messageType = windowUserInterfaceSupport.getMessageType(params)

        // Early termination: Ignore anything that should not be looked at
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) return

        // Falls back to a bundle text when configuration is not yet set or the server reported no
        // name.
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(25333, -17987))

        withContext(Dispatchers.EDT) {
            if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
                windowUserInterfaceSupport.getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ServerMessage)
                    .createNotification(serverName, params.message, notificationTypeFor(params.type))
                    .notify(project)
            } else {
                Messages.showMessageDialog(project, params.message, serverName, iconFor(params.type))
            }
        }
    }

    /**
     * Returns the action the user picked, or null when the dialog is closed or no action exists.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // Requests are not answered in unit test mode
        if (ApplicationManager.getApplication().isUnitTestMode) return null

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(25342, -6588))

        return withContext(Dispatchers.EDT) {
            // A null action list becomes empty, so the dialog opens with no custom buttons and the
            // result is null.
            val actions = params.actions.orEmpty()
            val selected = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                iconFor(params.type)
            )
            // showDialog returns the index of the pressed button, or -1 when the dialog is closed;
            // for actions [Yes, No], pressing No gives 1 and returns the No item, while -1 falls
            // through getOrNull to null.
            actions.getOrNull(selected)
        }
    }

    /**
     * The URI is looked up as a virtual file URL; if none matches, false is returned and nothing
     * is opened.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult = withContext(Dispatchers.EDT) {
        val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
        if (file == null) {
            ShowDocumentResult(false)
        } else {
            // A null takeFocus counts as false, so the editor opens without taking focus.
            FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
            ShowDocumentResult(true)
        }
    }

    override suspend fun logMessage(params: MessageParams) {

    }

    /**
     * Each workspace folder the descriptor finds for the project is converted to its LSP form, in
     * the same order.
     */
    override suspend fun getWorkspaceFolders(): List<WorkspaceFolder> {
        val workspaceFolders = descriptor.workspaceFolders.findWorkspaceFolders(project)
        return workspaceFolders.map { workspaceFolder -> WorkspaceFolderMapper.createWorkspaceFolder(workspaceFolder) }
    }

    /**
     * One value is returned per requested item, in request order, so the server can match answers
     * by position.
     */
    override suspend fun getConfiguration(params: ConfigurationParams): List<Any?> {
        val clientConfiguration = descriptor.clientConfiguration
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {
        checkFeatureSupported(ClientFeatures.Window.workDoneProgressCreate)
        progressManager.create(params.token)
    }

    /**
     * The left side of the Either holds a work-done progress event, and the right side holds a
     * partial-result payload for a pending request.
     */
    override fun notifyProgress(params: ProgressParams) {

        when {
            params.value.isLeft -> {
                checkFeatureSupported(ClientFeatures.Window.workDoneProgressCreate)

                // requireNotNull throws IllegalArgumentException when the token is missing, so no
                // progress event is recorded without an id.
                val id = requireNotNull(params.token) { decryptString(25325, -14224) }
                val progress = params.value.left
                when (progress) {
                    is WorkDoneProgressBegin -> {
                        // A null cancellable flag counts as not cancellable; progress subtypes
                        // other than begin, report and end match no branch and are ignored.
                        progressManager.begin(
                            id,
                            progress.title,
                            progress.message,
                            progress.cancellable ?: false,
                            progress.percentage,
                        )
                    }

                    is WorkDoneProgressReport -> {
                        progressManager.report(id, progress.message, progress.cancellable ?: false, progress.percentage)
                    }

                    is WorkDoneProgressEnd -> {
                        progressManager.end(id, progress.message)
                    }
                }
            }

            // Partial results need the token to find the session that owns the pending request.
            params.value.isRight -> {
                val id = requireNotNull(params.token) { decryptString(25339, 26737) }
                handleMessage(id, params.value.right)
            }
        }
    }

    override fun logTrace(params: LogTraceParams) {

    }

    override suspend fun refreshSemanticTokens() {
        requestRefresh(EditorRefreshReason.SemanticTokens)
    }

    override suspend fun refreshCodeLenses() {
        requestRefresh(EditorRefreshReason.CodeLenses)
    }

    override suspend fun refreshInlayHints() {
        requestRefresh(EditorRefreshReason.InlayHints)
    }

    override suspend fun refreshInlayValues() {
        requestRefresh(EditorRefreshReason.InlayValues)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        requestRefresh(EditorRefreshReason.WorkspaceDiagnostics)
    }

    /**
     * A null uri means the refresh is not tied to one document, as for the semantic token, code
     * lens, inlay and workspace diagnostic refreshes.
     */
    internal fun requestRefresh(reason: EditorRefreshReason, uri: DocumentUri? = null) {
        // The assert only runs with JVM assertions enabled; otherwise reading an unset
        // configuration throws UninitializedPropertyAccessException on the next lines.
        assert(::configuration.isInitialized) { decryptString(25340, -29953) }
        val publisher = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        publisher.refreshRequested(configuration, reason, uri)
        publisher.afterRefreshRequested(configuration, reason, uri)
    }

    // Partial results sent with a progress token
    private fun handleMessage(token: Either<String, Int>, message: Any?) {
        // A token with no open session, for example one whose request has already finished, is
        // logged and dropped.
        val session = server.sessions[token] ?: run {
            if (LOG.isDebugEnabled) LOG.debug(decryptString(25341, 17421) + token)
            return
        }
        when {
            // A null payload or an empty JsonArray both mark the end of the stream and finish the
            // session's partial results.
            message == null -> {
                LOG.debug(decryptString(25335, 23611) + token)
                session.scope.launch { session.finishPartialResults() }
            }

            message is JsonArray && message.isEmpty -> {
                LOG.debug(decryptString(25335, 23611) + token)
                session.scope.launch { session.finishPartialResults() }
            }

            else -> {
                // Payloads other than JsonArray fail the assert when assertions are on, and the
                // cast after it throws ClassCastException otherwise.
                assert(message is JsonArray) { decryptString(25329, -6773) }
                message as JsonArray
                // Each partial result is handed to the session's own scope, so the notification
                // thread does not wait for it to be processed.
                session.scope.launch { session.addPartialResult(message) }
            }
        }
    }

    /**
     * Before setServer has run there is no scope to send the cancel on, so it is logged as a
     * warning and dropped.
     */
    private fun cancelServerProgress(token: Either<String, Int>) {
        if (!::server.isInitialized) {
            LOG.warn(decryptString(25326, -11551) + token)
            return
        }
        server.scope.launch { server.cancelProgress(token) }
    }

    companion object {
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>
        val LOG: Logger

        /**
         * Both tables must be assigned before LOG is created, because the logger name comes from
         * decryptString, which reads them.
         */
        init {
            // Decodes the string table read by decryptString
            val strings = arrayOfNulls<String>(21)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = '\u0018'.code
            var position = -1
            var key = 105
            var firstBlock = true
            // Each chunk is preceded by a character whose code gives the length of the next chunk;
            // the first chunk length is preset before the loop.
            while (dataLength > 0) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask repeats every seven characters and is XORed with the block key, so
                    // equal characters at different positions decode differently.
                    val mask = when (index % 7) {
                        0 -> 98
                        1 -> 69
                        2 -> 27
                        3 -> 110
                        4 -> 93
                        5 -> 115
                        else -> 1
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Decoded chunks are stored in order, so each chunk's position in the data sets
                // its slot in the table.
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // After the first block is read, the loop resets position and length and reads a
                // second block with a different key, then stops.
                if (!firstBlock) break
                firstBlock = false
                data = ""
                dataLength = data.length
                chunkLength = '\u0018'.code
                position = -1
                key = 115
            }
            encryptedStrings = strings
            // Starts empty and is filled on demand by decryptString, slot by slot.
            decryptedStrings = arrayOfNulls(21)
            LOG = Logger.getInstance(decryptString(25336, 16370))
        }

        /**
         * Error and Warning map to their own icons, and every other type, such as Info or Log,
         * uses the information icon.
         */
        @JvmStatic
        private fun iconFor(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        /**
         * Maps message types the same way as iconFor, but to notification severities.
         */
        private fun notificationTypeFor(type: MessageType) = when (type) {
            MessageType.Error -> NotificationType.ERROR
            MessageType.Warning -> NotificationType.WARNING
            else -> NotificationType.INFORMATION
        }

        // Decodes and caches one entry of the string table
        private fun decryptString(id: Int, seed: Int): String {
            // Only the low 16 bits of the XORed id are used as the table slot.
            val index = (id xor 0x62fe) and 0xffff
            if (decryptedStrings[index] == null) {
                // A slot with no stored entry yields an empty string and caches nothing.
                val chars = (encryptedStrings[index] ?: return "").toCharArray()
                // The first character's low byte selects a base through stringKey, and the seed's
                // low and second bytes minus that base give the starting keys for even and odd
                // positions.
                val base = stringKey(chars[0].code and 0xff)
                var evenKey = (seed and 0xff) - base
                // A negative difference wraps into 0..255; for example a seed byte of 10 minus a
                // base of 200 gives -190, which becomes 66.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((seed and 0xffff) ushr 8) - base
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by three bits within one byte and then XORed
                        // with the decoded character, so each character depends on the earlier
                        // ones at the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded text is interned and cached, so later calls with the same id skip
                // decoding.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }

        /**
         * Maps a byte value to a key byte; any input outside 0..254 falls to the default branch.
         */
        private fun stringKey(value: Int): Int = when (value) {
            0 -> 0; 1 -> 164; 2 -> 170; 3 -> 24; 4 -> 58; 5 -> 221; 6 -> 218; 7 -> 131
            8 -> 63; 9 -> 138; 10 -> 70; 11 -> 225; 12 -> 149; 13 -> 199; 14 -> 139; 15 -> 40
            16 -> 73; 17 -> 255; 18 -> 140; 19 -> 173; 20 -> 64; 21 -> 119; 22 -> 115; 23 -> 254
            24 -> 244; 25 -> 1; 26 -> 181; 27 -> 9; 28 -> 241; 29 -> 36; 30 -> 99; 31 -> 174
            32 -> 82; 33 -> 18; 34 -> 102; 35 -> 172; 36 -> 230; 37 -> 95; 38 -> 246; 39 -> 178
            40 -> 236; 41 -> 216; 42 -> 209; 43 -> 49; 44 -> 208; 45 -> 185; 46 -> 166; 47 -> 29
            48 -> 68; 49 -> 88; 50 -> 41; 51 -> 210; 52 -> 124; 53 -> 151; 54 -> 103; 55 -> 247
            56 -> 157; 57 -> 4; 58 -> 175; 59 -> 213; 60 -> 39; 61 -> 228; 62 -> 248; 63 -> 204
            64 -> 171; 65 -> 136; 66 -> 158; 67 -> 184; 68 -> 65; 69 -> 135; 70 -> 96; 71 -> 91
            72 -> 148; 73 -> 206; 74 -> 108; 75 -> 167; 76 -> 145; 77 -> 235; 78 -> 234; 79 -> 23
            80 -> 51; 81 -> 232; 82 -> 243; 83 -> 201; 84 -> 205; 85 -> 127; 86 -> 42; 87 -> 11
            88 -> 34; 89 -> 47; 90 -> 129; 91 -> 81; 92 -> 111; 93 -> 224; 94 -> 134; 95 -> 180
            96 -> 118; 97 -> 48; 98 -> 120; 99 -> 190; 100 -> 62; 101 -> 217; 102 -> 160; 103 -> 38
            104 -> 126; 105 -> 8; 106 -> 113; 107 -> 196; 108 -> 142; 109 -> 83; 110 -> 3; 111 -> 25
            112 -> 245; 113 -> 193; 114 -> 215; 115 -> 152; 116 -> 122; 117 -> 89; 118 -> 107; 119 -> 154
            120 -> 28; 121 -> 17; 122 -> 150; 123 -> 50; 124 -> 60; 125 -> 6; 126 -> 207; 127 -> 2
            128 -> 110; 129 -> 26; 130 -> 27; 131 -> 100; 132 -> 109; 133 -> 21; 134 -> 59; 135 -> 69
            136 -> 156; 137 -> 92; 138 -> 153; 139 -> 186; 140 -> 72; 141 -> 165; 142 -> 249; 143 -> 128
            144 -> 66; 145 -> 106; 146 -> 130; 147 -> 80; 148 -> 31; 149 -> 54; 150 -> 112; 151 -> 161
            152 -> 220; 153 -> 168; 154 -> 123; 155 -> 57; 156 -> 125; 157 -> 194; 158 -> 20; 159 -> 10
            160 -> 30; 161 -> 77; 162 -> 53; 163 -> 116; 164 -> 93; 165 -> 176; 166 -> 94; 167 -> 78
            168 -> 155; 169 -> 37; 170 -> 182; 171 -> 16; 172 -> 114; 173 -> 219; 174 -> 35; 175 -> 147
            176 -> 214; 177 -> 226; 178 -> 233; 179 -> 159; 180 -> 163; 181 -> 61; 182 -> 183; 183 -> 44
            184 -> 13; 185 -> 104; 186 -> 253; 187 -> 87; 188 -> 242; 189 -> 146; 190 -> 56; 191 -> 191
            192 -> 179; 193 -> 192; 194 -> 141; 195 -> 144; 196 -> 14; 197 -> 251; 198 -> 227; 199 -> 52
            200 -> 97; 201 -> 222; 202 -> 76; 203 -> 71; 204 -> 238; 205 -> 121; 206 -> 229; 207 -> 7
            208 -> 203; 209 -> 74; 210 -> 105; 211 -> 237; 212 -> 212; 213 -> 15; 214 -> 250; 215 -> 162
            216 -> 223; 217 -> 202; 218 -> 252; 219 -> 117; 220 -> 188; 221 -> 101; 222 -> 197; 223 -> 239
            224 -> 19; 225 -> 200; 226 -> 86; 227 -> 189; 228 -> 231; 229 -> 137; 230 -> 75; 231 -> 43
            232 -> 85; 233 -> 177; 234 -> 132; 235 -> 67; 236 -> 169; 237 -> 5; 238 -> 55; 239 -> 33
            240 -> 98; 241 -> 12; 242 -> 211; 243 -> 143; 244 -> 187; 245 -> 133; 246 -> 84; 247 -> 90
            248 -> 240; 249 -> 32; 250 -> 45; 251 -> 46; 252 -> 198; 253 -> 195; 254 -> 79
            else -> 22
        }
    }
}
