// Stand-in for the IntelliJ platform: a write command runs on the UI thread.
package com.intellij.openapi.command

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project

/**
 * Name and project are ignored; the platform also records an undoable command.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = writeAction(action)
