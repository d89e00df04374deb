// Stand-in for the IntelliJ platform: dialogs print their text and read their answer as a line of input.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Graphics
import java.io.BufferedReader
import java.io.PrintStream
import javax.swing.Icon

object Messages {
    /** Where dialogs, hints and notifications show; tests set their own. */
    @JvmField var output: PrintStream = System.out
    @JvmField var input: BufferedReader = System.`in`.bufferedReader()

    private class NamedIcon(val name: String) : Icon {
        override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
        override fun getIconWidth() = 16
        override fun getIconHeight() = 16
        override fun toString() = name
    }

    private val error: Icon = NamedIcon("error")
    private val warning: Icon = NamedIcon("warning")
    private val information: Icon = NamedIcon("information")

    @JvmStatic fun getErrorIcon() = error
    @JvmStatic fun getWarningIcon() = warning
    @JvmStatic fun getInformationIcon() = information

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) = output.println("[$icon] $title: $message")

    /** Returns the index of the chosen option, -1 where none is chosen. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
        output.println("[$icon] $title: $message")
        options.forEachIndexed { i, option -> output.println("  ${i + 1}. $option") }
        // DefaultOptionIndex is ignored here: an empty line, a non-number or end of input gives
        // -1, not the default option.
        return (input.readLine()?.trim()?.toIntOrNull() ?: 0) - 1
    }

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun showInputDialog(project: Project?, message: String?, title: String, icon: Icon?, initialValue: String?, validator: Any?): String? {
        output.println("$title: $message [$initialValue]")
        // The validator is never consulted here.
        return input.readLine()?.trim()?.ifEmpty { null }
    }
}
