package dev.j_a.ide.lsp.api.features.rename

/** A renamer that tests can run with the new name given. */
interface TestableRenamer {
    /**
     * Renames to [newName] as given, without the user entering it.
     */
    fun performRename(newName: String)
}
