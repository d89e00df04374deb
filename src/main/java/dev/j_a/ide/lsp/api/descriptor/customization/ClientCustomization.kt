package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.SymbolKind

/** How the client presents a server's features; a descriptor may change any part. */
open class ClientCustomization {
    open val windowUserInterfaceSupport = ClientWindowUserInterfaceSupport()
    open val languageSyntaxSupport = ClientLanguageSyntaxSupport()
    open val workspaceSymbolSupport = ClientWorkspaceSymbolSupport()
}

open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification, Dialog }

    enum class LanguageServerMessageGroupType { RenameError, ServerMessage }

    /** Log messages are not shown; the others are shown in a dialog. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Dialog

    open fun getMessageGroup(type: LanguageServerMessageGroupType) = NotificationGroup("language.server.$type")
}

open class ClientLanguageSyntaxSupport {
    /** The identifier at [offset]: the run of letters, digits, `_` and `$` around it. */
    open fun findIdentifierRange(document: Document, offset: Int, element: Any?): TextRange? {
        val text = document.charsSequence
        val isPart = { i: Int -> text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '$' }
        var start = offset
        var end = offset
        while (start > 0 && isPart(start - 1)) start--
        while (end < text.length && isPart(end)) end++
        return if (start < end) TextRange(start, end) else null
    }
}

open class ClientWorkspaceSymbolSupport {
    private val classKinds = setOf(SymbolKind.Class, SymbolKind.Interface, SymbolKind.Enum, SymbolKind.Struct)

    open fun showInGotoClass(kind: SymbolKind?) = kind in classKinds

    open fun showInGotoSymbol(kind: SymbolKind?) = kind != null
}
