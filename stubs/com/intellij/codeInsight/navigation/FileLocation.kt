// Stand-in for the IntelliJ platform: a file's location, relative to the project where it is inside it.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.TextWithIcon
import java.nio.file.Path

fun fileLocation(project: Project, file: VirtualFile): TextWithIcon? {
    val base = Path.of(project.basePath)
    val path = file.toNioPath()
    return TextWithIcon((if (path.startsWith(base)) base.relativize(path) else path).toString(), null)
}
