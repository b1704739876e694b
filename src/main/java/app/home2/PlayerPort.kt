/*
 * An internal interface: one call reads the player's state as a snapshot, and five commands start,
 * seek, resume or extend playback.
 */
package app.home2

import app.playback2.PlaybackQueuePolicy
import app.playback2.PlaybackTrack

/** The player operations the recommendation settler needs. */
internal interface PlayerPort {
    fun snapshot(): AndroidRecommendationPlaybackSnapshot

    fun play(
        tracks: List<PlaybackTrack>,
        index: Int,
        sourceKey: String,
        queuePolicy: PlaybackQueuePolicy,
        positionMs: Long
    )

    fun playFromQueue(
        tracks: List<PlaybackTrack>,
        index: Int,
        sourceKey: String,
        restartIfActive: Boolean,
        queuePolicy: PlaybackQueuePolicy
    )

    /**
     * Takes an entry uid rather than a list index, unlike play and playFromQueue.
     */
    fun seek(entryUid: Long)

    fun resume()

    fun enqueue(tracks: List<PlaybackTrack>)
}
