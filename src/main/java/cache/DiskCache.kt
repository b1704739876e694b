/*
 * Stores cache entries on disk through an LruJournal bounded by maxSize, each entry holding a
 * metadata file and a data file. Keys are hashed before they reach the journal. Editors and
 * snapshots wrap the journal's own, mapping metadata to index 0 and data to index 1. Each can turn
 * into the other: an editor through commit and a snapshot through openEditor.
 */
package cache

import kotlinx.coroutines.CoroutineDispatcher
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

class DiskCache(
    val maxSize: Long,
    val directory: Path,
    override val fileSystem: FileSystem,
    dispatcher: CoroutineDispatcher
) : Cache {
    private val journal = LruJournal(fileSystem, directory, dispatcher, maxSize, 3, 2)

    // Entries are stored under the SHA-256 hex digest of the key.
    private fun normalizeKey(s: String) = s.encodeUtf8().sha256().hex()

    /**
     * Returns null when the journal does not open an editor for the hashed key.
     */
    override fun edit(s: String): Cache.Editor? {
        val be = journal.edit(normalizeKey(s)) ?: return null
        return EditorImpl(be)
    }

    override fun openSnapshot(s: String): Cache.Snapshot2? {
        val bb = journal.get(normalizeKey(s)) ?: return null
        return SnapshotImpl(bb)
    }

    override fun remove(s: String) = journal.remove(normalizeKey(s))

    private class EditorImpl(
        private val journalEditor: LruJournal.JournalEditor
    ) : Cache.Editor {
        override val metadata: Path
            get() = journalEditor.newSource(0)

        override val data: Path
            get() = journalEditor.newSource(1)

        // commit yields a readable snapshot, or null when the journal's commit returns null.
        override fun commit() = journalEditor.commit()?.let { SnapshotImpl(it) }

        override fun abort() {
            journalEditor.abort()
        }
    }

    private class SnapshotImpl(
        private val journalSnapshot: LruJournal.JournalSnapshot
    ) : Cache.Snapshot2 {
        override val metadata: Path
            get() = journalSnapshot.getSource(0)

        override val data: Path
            get() = journalSnapshot.getSource(1)

        override fun openEditor() = journalSnapshot.edit()?.let { EditorImpl(it) }

        /**
         * Releases the underlying journal snapshot; each opened snapshot needs this call.
         */
        override fun close() {
            journalSnapshot.close()
        }
    }

    companion object
}
