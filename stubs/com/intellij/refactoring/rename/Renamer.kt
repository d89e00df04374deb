// Stand-in for the IntelliJ platform: a way to rename what the caret is on, and who offers it.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

interface Renamer {
    fun getPresentableText(): String
    fun performRename()
}

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
