package dev.j_a.ide.lsp4j

/** Names the log of what fails while it runs safely. */
object RunSafely
