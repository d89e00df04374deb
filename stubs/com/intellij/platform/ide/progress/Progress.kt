// Stand-in for the IntelliJ platform: a modal progress that blocks its caller, yet keeps serving the UI thread.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * No modal dialog shows here; the project and title are unused.
 */
@Suppress("UNUSED_PARAMETER")
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    if (!ApplicationManager.getApplication().isDispatchThread) return runBlocking(block = action)
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    ApplicationManager.getApplication().pumpUntil { result.isCompleted }
    return runBlocking { result.await() }
}
