package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

/**
 * Runs [block] with [params]; if it fails, [channel] is closed before the failure is rethrown.
 */
internal class PartialResultSender(private val block: suspend(PartialResultParams) -> Unit,
                                   private val params: PartialResultParams, private val channel: Channel<*>) {
  suspend operator fun invoke() {
    try {
      block(params)
    } catch (e: Throwable) {
      channel.close()
      throw e
    }
  }
}
