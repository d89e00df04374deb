/*
 * Turns one batch of virtual file system events into LSP file events once, at construction.
 * `sendRegistration` then filters that shared list for each watched-files registration and
 * notifies the server of the matches. A move or property change is reported as a deletion of the
 * old path plus a creation of the new one, and event kinds not listed are dropped.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.ide.lsp.impl.LanguageClientImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.matchesGlob
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import org.eclipse.lsp4j.WatchKind
import java.net.URI
import java.nio.file.Path

/**
 * Applies one batch of file system [events] to the watched file registrations of [client]'s server: each
 * registration hears of the changes that its watchers match.
 */
internal class SendDidChangeWatchedFilesChangeApplier(val client: LanguageClientImpl, events: List<VFileEvent>) {
    /**
     * Built once per batch, so every registration reuses the same converted list. For example, a
     * move from /a/x.ts to /b/x.ts yields (/a/x.ts, Deleted) then (/b/x.ts, Created).
     */
    private val changes: List<Pair<String, FileChangeType>> = events.flatMap {
        when (it) {
            is VFileCreateEvent -> listOf(it.path to FileChangeType.Created)
            is VFileContentChangeEvent -> listOf(it.path to FileChangeType.Changed)
            is VFileDeleteEvent -> listOf(it.path to FileChangeType.Deleted)
            is VFileMoveEvent -> listOf(it.oldPath to FileChangeType.Deleted, it.path to FileChangeType.Created)
            is VFilePropertyChangeEvent -> listOf(it.oldPath to FileChangeType.Deleted, it.path to FileChangeType.Created)
            else -> emptyList()
        }
    }

    fun sendRegistration(configuration: LanguageServerConfiguration<*>, client: LanguageClientImpl, watchers: List<FileSystemWatcher>) {
        // A change is kept when at least one watcher matches both its path and its change type.
        // Kept paths become file URIs normalised through `DocumentUri`.
        val matching = changes.filter { (path, type) -> watchers.any { it.matches(path, type) } }
            .map { (path, type) -> FileEvent(DocumentUri.of(Path.of(path).toUri().toString()).uri, type) }
        // Sends nothing when no change matched, and otherwise sends one notification per
        // registration.
        if (matching.isNotEmpty()) configuration.sendNotification { DidChangeWatchedFilesNotifier(matching)(it) }
    }

    private fun FileSystemWatcher.matches(path: String, type: FileChangeType): Boolean {
        // Maps the change type to its `WatchKind` bit so it can be tested against the watcher's
        // kind mask.
        val kindBit = when (type) {
            FileChangeType.Created -> WatchKind.Create
            FileChangeType.Changed -> WatchKind.Change
            FileChangeType.Deleted -> WatchKind.Delete
        }
        // A null kind falls back to 7. The change passes only if its bit is set in the mask; for
        // example, a Delete against a watcher whose kind is `WatchKind.Create` alone is rejected.
        if ((kind ?: 7) and kindBit == 0) return false
        // A plain glob is matched against the absolute path.
        if (globPattern.isLeft) return matchesGlob(globPattern.left, path)
        val relative = globPattern.right
        // The base URI is either a workspace folder, whose uri is taken, or a URI string used as
        // is.
        val base = Path.of(URI(relative.baseUri.map({ it.uri }, { it })))
        // The path must lie under the base, and the pattern is matched against the remainder; for
        // example, base /p and path /p/src/a.ts test "src/a.ts".
        return Path.of(path).startsWith(base) && matchesGlob(relative.pattern, base.relativize(Path.of(path)).toString())
    }
}
