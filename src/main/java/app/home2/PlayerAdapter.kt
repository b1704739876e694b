/*
 * Adapts PlayerActions to the PlayerPort interface that RecommendationSettler uses. Commands are
 * forwarded without change, and the player's queue state is flattened into a plain snapshot.
 */
package app.home2

import app.playback2.PlaybackQueuePolicy
import app.playback2.PlaybackTrack
import app.playback2.PlayerActions

internal class PlayerAdapter(
    private val player: PlayerActions
) : PlayerPort {

    /**
     * Reads queueState.value once, so the source key, queue and current track come from the same
     * state. Each entry keeps its uid and uses its track id as the content id, and a missing
     * current track gives a null id.
     */
    override fun snapshot(): AndroidRecommendationPlaybackSnapshot {
        val state = player.queueState.value
        return AndroidRecommendationPlaybackSnapshot(
            sourceKey = state.queueSourceKey,
            queue = state.queue.map { uiQueueEntry ->
                AndroidRecommendationQueueEntry(uiQueueEntry.uid, uiQueueEntry.track.trackId)
            },
            currentContentId = state.currentTrack?.trackId
        )
    }

    override fun play(
        tracks: List<PlaybackTrack>,
        index: Int,
        sourceKey: String,
        queuePolicy: PlaybackQueuePolicy,
        positionMs: Long
    ) {
        player.playWithOptions(
            tracks = tracks,
            startIndex = index,
            positionMs = positionMs,
            sourceKey = sourceKey,
            queuePolicy = queuePolicy
        )
    }

    override fun playFromQueue(
        tracks: List<PlaybackTrack>,
        index: Int,
        sourceKey: String,
        restartIfActive: Boolean,
        queuePolicy: PlaybackQueuePolicy
    ) {
        player.playFromSourceWithPolicy(tracks, index, sourceKey, restartIfActive, queuePolicy)
    }

    /**
     * Moves to a queue entry by its uid, not by content id, so duplicate tracks stay distinct.
     */
    override fun seek(entryUid: Long) = player.jumpToEntry(entryUid)

    override fun resume() = player.play()

    override fun enqueue(tracks: List<PlaybackTrack>) = player.addTracks(tracks)
}
