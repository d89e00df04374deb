// Stand-in for the IntelliJ platform: the rename dialog asks for the new name, then renames the target.
package com.intellij.refactoring.rename.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

interface RenameTarget {
    val targetName: String

    /** What the IDE's rename does with the usages of the target. */
    fun rename(project: Project, newName: String)
}

fun showDialogAndRename(project: Project, target: RenameTarget) {
    val newName = Messages.showInputDialog(project, "Rename '${target.targetName}' to:", "Rename", null, target.targetName, null)
    if (newName != null) target.rename(project, newName)
}
