/*
 * Keeps the player in step with the home recommendation feed. syncActive watches player state and
 * reports the current track of the "home-feed" queue through its callback, once per change of
 * track. consume handles feed events: it appends new items to that queue, or it settles playback
 * on a chosen item. Settling takes one of three paths: play from a given position, jump to an
 * existing entry when the queue already matches the feed, or activate a rebuilt queue. All player
 * access goes through PlayerPort.
 */
package app.home2

import app.log.Logger
import app.playback2.Boundary
import app.playback2.MusicPlayerState
import app.playback2.PlayOrder
import app.playback2.PlaybackQueuePolicy
import app.playback2.PlaybackTrack
import app.playback2.PlayerActions
import feed.FeedEvent
import feed.SongDetail

class RecommendationSettler internal constructor(
    private val player: PlayerPort,
    private val log: (String) -> Unit
) {
    /**
     * Wraps PlayerActions in PlayerAdapter and by default logs under the "HomeRecommendation" tag.
     */
    constructor(
        player: PlayerActions,
        log: (String) -> Unit = { Logger.d("HomeRecommendation", it) }
    ) : this(PlayerAdapter(player), log)

    companion object {
        // Both queue-replacing calls in settleTarget use this one instance.
        private val DEFAULT_POLICY = PlaybackQueuePolicy(
            playOrder = PlayOrder.Ordered,
            boundary = Boundary.FiniteHoldLast
        )

        fun defaultPolicy(): PlaybackQueuePolicy = DEFAULT_POLICY
    }

    // Track id last passed to sync; cleared when the home feed stops being the queue source.
    private var lastSyncedSource: String? = null

    fun syncActive(
        playerState: MusicPlayerState,
        sync: (String) -> Unit,
        shouldSynchronize: (String) -> Boolean
    ) {
        val activeSource = playerState.queueSourceKey ?: "none"
        val activeCurrentTrackId = playerState.currentTrack?.trackId ?: "none"
        log("sync_active source=$activeSource track=$activeCurrentTrackId")

        // Leaving the home feed clears the memory, so coming back to the same track syncs it
        // again.
        if (playerState.queueSourceKey != "home-feed") {
            lastSyncedSource = null
            return
        }

        val trackId = playerState.currentTrack?.trackId
        // Repeated states with the same current track call sync once, though shouldSynchronize is
        // still asked each time.
        if (trackId != null && shouldSynchronize(trackId) && trackId != lastSyncedSource) {
            lastSyncedSource = trackId
            sync(trackId)
        }
    }

    fun consume(effect: FeedEvent, currentItems: List<SongDetail>, positionMs: Long? = null) {
        log("consume effect=${effect::class.simpleName}")
        when (effect) {
            is FeedEvent.Settled -> settleTarget(effect.contentId, currentItems, positionMs)
            is FeedEvent.ItemsAppended -> enqueueNewTracks(effect.items)
        }
    }

    private fun enqueueNewTracks(items: List<SongDetail>) {
        val snapshot = player.snapshot()
        // New items are dropped unless the home feed owns the queue.
        if (snapshot.sourceKey != "home-feed") return
        val existingIds = snapshot.queue.map(AndroidRecommendationQueueEntry::contentId).toHashSet()
        val newTracks = items
            .distinctBy(SongDetail::contentId)
            .mapNotNull(TrackMapper::toPlaybackTrack)
            .filter { existingIds.add(it.trackId) }
        if (newTracks.isNotEmpty()) player.enqueue(newTracks)
    }

    private fun settleTarget(contentId: String, items: List<SongDetail>, positionMs: Long?) {
        val uniqueItems = items.distinctBy(SongDetail::contentId)
        val playableTracks = uniqueItems.mapNotNull(TrackMapper::toPlaybackTrack)
        // The index is counted among playable, de-duplicated tracks, so it matches the list given
        // to the player. For example, items [a, x unplayable, b] with target b give playable [a,b]
        // and index 1.
        val targetIndex = playableTracks.indexOfFirst { it.trackId == contentId }
        val snapshot = player.snapshot()
        if (targetIndex < 0) {
            val activeSource = snapshot.sourceKey ?: "none"
            log("settle target=$contentId decision=drop_unplayable source=$activeSource items=${items.size} playable=${playableTracks.size}")
            return
        }

        val isFeedSource = snapshot.sourceKey == "home-feed"
        val target = if (isFeedSource) {
            // An existing entry is reused only when the home feed owns the queue.
            snapshot.queue.firstOrNull { it.contentId == contentId }
        } else null
        val currentQueueIds = snapshot.queue.map(AndroidRecommendationQueueEntry::contentId)
        val nextQueueIds = playableTracks.map(PlaybackTrack::trackId)

        when {
            // An explicit position always wins and replaces the queue.
            positionMs != null -> {
                player.play(playableTracks, targetIndex, "home-feed", defaultPolicy(), positionMs)
            }

            // The same ids in the same order mean the queue already mirrors the feed, so jumping
            // avoids a rebuild.
            target != null &&
                currentQueueIds == nextQueueIds -> {
                val entryUid = target.entryUid
                val activeSource = snapshot.sourceKey ?: "none"
                log("settle target=$contentId decision=jump entry=$entryUid source=$activeSource queueSize=${snapshot.queue.size}")
                player.seek(target.entryUid)
                player.resume()
            }

            else -> {
                val activeSource = snapshot.sourceKey ?: "none"
                log("settle target=$contentId decision=activate targetIndex=$targetIndex source=$activeSource currentQueue=${currentQueueIds.size} nextQueue=${nextQueueIds.size} queueChanged=${currentQueueIds != nextQueueIds}")
                // A restart is requested when another source owns the queue or the feed's ids
                // differ from those queued.
                player.playFromQueue(
                    playableTracks,
                    targetIndex,
                    "home-feed",
                    restartIfActive = !isFeedSource || currentQueueIds != nextQueueIds,
                    defaultPolicy()
                )
            }
        }
    }
}
