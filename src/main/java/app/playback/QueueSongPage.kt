package app.playback

import app.home2.Song

/**
 * Snapshot of a queue song.
 */
data class QueueSongPage(
    val queueUid: Long,
    val song: Song
) {
    /**
     * Key of this page within the queue.
     */
    fun queueKey(): String = "queue:$queueUid"

    /**
     * Lists both fields so a log line identifies the queue entry and its song.
     */
    override fun toString(): String = "SongDetailPage(queueUid=$queueUid, song=$song)"
}
