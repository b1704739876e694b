/*
 * Plays song lists on the shared player and keeps the QueueState2 projection of that queue in
 * step. playSongs filters playable songs, then either replaces the player queue or only jumps
 * within it. It then records the entry mapping, the source ids and the loading flag that lets
 * updateQueue refresh the projection later. seekToPage jumps to the entry behind a page.
 */
package app.playback

import app.AppServices
import app.analytics2.RecommendSourceCache
import app.home2.Song
import app.playback2.PlayerActions

class QueueController(
    val state: QueueState2,
    private val playback: QueueState,
    private val playbackCoordinator: PlaybackController,
    private val lyrics: SongStateManager,
) {
    private val player: PlayerActions get() = AppServices.instance.playbackController

    fun primeQueue() = state.captureHead()

    fun clearQueue() {
        state.isLoading = false
        state.reset()
        state.sourceKey = null
        state.sourceSongId = null
        state.sourceId = null
        // Returns the ready flag to the shared loading flag, undoing the handoff in playSongs.
        if (state.isReady) playback.isLoading = true
        state.isReady = false
    }

    /**
     * Prefers the shown id, then the one recorded by setQueue.
     */
    fun queueKey(): String? = state.getHeadId()?.let { "queue:$it" }
        ?: state.queueId?.let { "queue:$it" }

    fun refresh() {
        state.clearHead()
        updateQueue(currentQueueSongs())
    }

    fun playSongs(songs: List<Song>, index: Int, userId: String? = null, partial: Boolean = false) {
        val valid = songs.indices.filter { !songs[it].songId.isNullOrBlank() && !songs[it].audioUrl.isNullOrBlank() }
        val validSongs = valid.map { songs[it] }
        if (validSongs.isEmpty()) return
        // Example: valid [0, 2] maps index 2 to 1, while a filtered-out index 1 is not found and
        // falls back to 0.
        val adjustedIndex = valid.indexOf(index).coerceAtLeast(0)
        val targetId = validSongs[adjustedIndex].songId ?: return
        val sourceKey = "song-detail:${validSongs.joinToString(",") { it.songId.orEmpty() }.hashCode()}"
        val queue = player.queueState.value
        // With partial, a matching prefix counts as unchanged even if the player queue is longer.
        val current = if (partial) queue.queue.take(validSongs.size) else queue.queue
        val queueChanged = current.map { it.track.trackId } != validSongs.mapNotNull { it.songId }
        if (queueChanged) {
            val items = playbackCoordinator.toPlayerItems(validSongs)
            // Reload only when the target is not already current.
            val forceLoad = queue.currentTrack?.trackId != targetId
            player.playFromSource(items, adjustedIndex, sourceKey, forceLoad)
        } else if (queue.currentItem?.uid != queue.queue.getOrNull(adjustedIndex)?.uid) {
            queue.queue.getOrNull(adjustedIndex)?.let { player.jumpToEntry(it.uid) }
        }
        // Moves the shared loading flag into isReady before clearing it.
        state.isReady = playback.isLoading
        playback.isLoading = false
        val newQueue = player.queueState.value
        state.setQueue(validSongs, newQueue.queue, newQueue.queueSourceKey, newQueue.currentItem?.uid)
        state.sourceKey = sourceKey
        // A blank user id becomes null, which also clears sourceSongId.
        val cleaned = userId?.trim()?.takeIf { it.isNotEmpty() }
        RecommendSourceCache.setCurrentSearch(targetId, cleaned)
        state.sourceSongId = if (cleaned != null) targetId else null
        state.sourceId = cleaned
        // updateEntries ignores updates while this is false.
        state.isLoading = true
        lyrics.requestPlayback(targetId)
    }

    fun playPending() {
        val pair = playbackCoordinator.queueWithIndex ?: return
        playSongs(pair.first, pair.second, partial = true)
    }

    fun playSongById(songId: String) {
        playbackCoordinator.prepareSong(songId) { song -> playSongs(listOf(song), 0) }
    }

    fun currentQueueSongs(): List<Song> = playbackCoordinator.queueWithIndex?.first ?: emptyList()

    fun seekToPage(pageKey: String) {
        val queue = player.queueState.value
        // Null when the projection is stale or the page is unknown.
        val id = state.resolveNextId(pageKey, queue.queue, queue.currentItem?.uid) ?: return
        if (queue.currentItem?.uid == id) return
        queue.queue.find { it.uid == id }?.let {
            player.jumpToEntry(it.uid)
            lyrics.requestPlayback(it.track.trackId)
        }
    }

    fun updateQueue(projections: List<Song> = currentQueueSongs()) {
        val queue = player.queueState.value
        state.updateEntries(
            queue.queue,
            queue.queueSourceKey,
            projections,
            AppServices.instance.sessionStore.blockedUsers.value,
            queue.currentItem?.uid,
        )
    }
}
