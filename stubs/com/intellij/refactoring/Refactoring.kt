// Stand-in for the IntelliJ platform: the refactoring texts (a key reads as itself) and the renamer types.
package com.intellij.refactoring

object RefactoringBundle {
    /**
     * Returns the key itself, not bundle text.
     */
    @JvmStatic fun message(key: String): String = key
}
