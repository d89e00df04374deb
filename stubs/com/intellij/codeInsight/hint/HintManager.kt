// Stand-in for the IntelliJ platform: a hint shows by printing it where dialogs show.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages

class HintManager {
    @Suppress("UNUSED_PARAMETER")
    fun showErrorHint(editor: Editor, text: String) = Messages.output.println("[hint] $text")

    companion object {
        private val instance = HintManager()
        @JvmStatic fun getInstance() = instance
    }
}
