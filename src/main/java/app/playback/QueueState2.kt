/*
 * Holds the pages shown for the player queue, each pairing a queue entry uid with its song, plus
 * the current page id, in Compose state. setQueue builds the mapping and clears stale.
 * updateEntries then follows player changes until the source key or uid set stops matching, which
 * marks the projection stale until setQueue or reset. captureHead freezes the head for
 * resolveNextId and pauses updateEntries until clearHead or setQueue.
 */
package app.playback

import androidx.compose.runtime.mutableStateOf
import app.home2.Song
import app.playback2.QueueEntry

class QueueState2 {
    private val currentIdState = mutableStateOf<Long?>(null)
    private val queueEntries = mutableStateOf(emptyList<QueueSongPage>())
    private val loading = mutableStateOf(false)
    private var headId: Long? = null
    private var headCaptured = false
    var queueId: Long? = null
        private set
    private var queueSource: String? = null
    /**
     * Uids the player queue had at the last sync; entryIds holds uids from setQueue that are still
     * present.
     */
    private var queueIds = emptySet<Long>()
    private var entryIds = emptySet<Long>()
    private var stale = false
    var sourceKey: String? = null
    var isReady = false
    var sourceSongId: String? = null
    var sourceId: String? = null

    var isLoading
        get() = loading.value
        set(value) { loading.value = value }

    val entries get() = queueEntries.value

    val songs get() = entries.map { it.song }

    private fun setEntries(list: List<QueueSongPage>) { queueEntries.value = list }

    private fun setCurrentId(id: Long?) { currentIdState.value = id }

    fun getHeadId(): Long? = currentIdState.value

    fun captureHead() {
        // Only the first call after setQueue or clearHead records the head.
        if (!headCaptured) headId = getHeadId()
        headCaptured = true
    }

    fun setQueue(songs: List<Song>, queue: List<QueueEntry>, source: String?, currentId: Long?) {
        // Each song takes the first unused entry with its id, so duplicates pair in order: songs
        // [A, A] with entries 7:A and 9:A give pages 7 and 9. Songs with no entry are dropped.
        val remaining = queue.toMutableList()
        setEntries(
            songs.mapNotNull { song ->
                remaining.indexOfFirst { it.track.trackId == song.songId }
                    .takeIf { it >= 0 }
                    ?.let { QueueSongPage(remaining.removeAt(it).uid, song) }
            },
        )
        queueSource = source
        entryIds = entries.mapTo(linkedSetOf()) { it.queueUid }
        queueIds = queue.mapTo(linkedSetOf()) { it.uid }
        queueId = currentId
        setCurrentId(currentId)
        headCaptured = false
        stale = false
    }

    fun reset() {
        setEntries(emptyList())
        queueId = null
        setCurrentId(null)
        clearHead()
        queueIds = emptySet()
        entryIds = emptySet()
        queueSource = null
        stale = false
    }

    fun clearHead() {
        headCaptured = false
        headId = null
    }

    fun filterBlocked(blockedUsers: Set<String>, blockedSongIds: Set<String>) {
        // Removes pages only; the uid sets and the current id are left unchanged.
        setEntries(entries.filter { it.song.userId !in blockedUsers && it.song.songId !in blockedSongIds })
    }

    fun resolveNextId(pageKey: String, queue: List<QueueEntry>, currentId: Long?): Long? {
        // Gives up when stale or when no queue uid was seen at the last sync.
        if (stale || queue.none { it.uid in queueIds }) return null
        val pageIndex = entries.indexOfFirst { it.queueKey() == pageKey }
        if (pageIndex < 0) return null
        val id = entries[pageIndex].queueUid
        if (queue.any { it.uid == id }) return id.also(::setCurrentId)
        // The page's entry left the queue: step at most one item from the current one, in the direction of the page.
        val headIndex = entries.indexOfFirst { it.queueUid == (headId ?: getHeadId()) }
        val currentIndex = queue.indexOfFirst { it.uid == currentId }
        // The head comes from captureHead when it was recorded, else from the current page id.
        if (headIndex < 0 || currentIndex < 0 || queue.isEmpty()) return null
        // Example: page 5 with head 2 gives +1; from current index 3 in a four-entry queue, 4
        // clamps back to 3.
        val offset = (pageIndex - headIndex).coerceIn(-1, 1)
        val targetIndex = (currentIndex + offset).coerceIn(queue.indices)
        return queue[targetIndex].uid.also(::setCurrentId)
    }

    fun updateEntries(
        queue: List<QueueEntry>,
        sourceKey: String?,
        projections: List<Song>,
        blockedUsers: Set<String>,
        currentId: Long?,
    ) {
        // Skips while not loading, while stale, or while a head is captured.
        if (!isLoading || stale || headCaptured) return
        // A new source key or a fully replaced queue marks the projection stale.
        if (sourceKey != queueSource || queue.none { it.uid in queueIds }) {
            stale = true
            return
        }
        val previous = entries.associateBy { it.queueUid }
        val next = queue.mapNotNull { entry ->
            if (entry.track.audio.url.isBlank()) return@mapNotNull null
            val previousSong = previous[entry.uid]?.song
            val projection = projections.find { it.songId == entry.track.trackId }
            // Drops entries whose previous or fresh song belongs to a blocked user.
            if (previousSong?.userId in blockedUsers || projection?.userId in blockedUsers) return@mapNotNull null
            // Entries from the original set keep their song; others prefer the fresh projection.
            val song = if (entry.uid in entryIds) previousSong ?: projection else projection ?: previousSong
            song?.let { QueueSongPage(entry.uid, it) }
        }
        setEntries(next)
        // Keeps the caller's current id if it survives, else the old current page, else the first
        // page, else null.
        setCurrentId(
            when {
                currentId != null && next.any { it.queueUid == currentId } -> currentId
                next.any { it.queueUid == getHeadId() } -> getHeadId()
                else -> next.firstOrNull()?.queueUid
            },
        )
        queueIds = queue.mapTo(linkedSetOf()) { it.uid }
        // entryIds only shrinks here; only setQueue refills it.
        entryIds = entryIds.intersect(queueIds)
    }
}
