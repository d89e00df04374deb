package dev.j_a.ide.lsp.lsp4j

import java.util.concurrent.atomic.AtomicInteger

/** Numbers the progress tokens that the client creates. */
class IntWorkDoneSequence {
    private val last = AtomicInteger()

    /**
     * The first token is 1, and concurrent callers never get the same number.
     */
    fun next(): Int = last.incrementAndGet()
}
