// Stand-in for the IntelliJ platform: who offers ways to rename.
package com.intellij.refactoring.rename

import com.intellij.openapi.actionSystem.DataContext

interface RenamerFactory {
    fun createRenamers(dataContext: DataContext): Collection<Renamer>
}
