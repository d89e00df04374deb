// Stand-in for the IntelliJ platform: a document holds a file's text; an editor shows one with its caret.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Document(text: String) {
    private val chars = StringBuilder(text)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()
    var isWritable = true
    var modificationStamp = 0L
        private set

    val text: String get() = chars.toString()
    val charsSequence: CharSequence get() = text
    val textLength get() = chars.length
    val lineCount get() = text.count { it == '\n' } + 1

    fun getLineNumber(offset: Int) = (0 until offset).count { chars[it] == '\n' }
    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = chars.indexOf("\n", offset) + 1 }
        return offset
    }
    fun getLineEndOffset(line: Int) = chars.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) chars.length else it }

    fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
    fun deleteString(start: Int, end: Int) = replaceString(start, end, "")

    /**
     * Changes need no write action here, unlike the platform, where changing a document outside
     * one fails.
     */
    fun replaceString(start: Int, end: Int, s: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this)
        val event = DocumentEvent(this, start, chars.substring(start, end), s)
        listeners.forEach { it.beforeDocumentChange(event) }
        chars.replace(start, end, s.toString())
        modificationStamp++
        listeners.forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable, object : Disposable { override fun dispose() { listeners.remove(listener) } })
    }
}

class ReadOnlyModificationException(val document: Document) : RuntimeException("The document is read-only")

class CaretModel {
    var offset = 0
        private set

    fun moveToOffset(offset: Int) { this.offset = offset }
}

class Editor(val project: Project?, val document: Document, val virtualFile: VirtualFile) {
    val caretModel = CaretModel()
}
