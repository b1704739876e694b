/*
 * Keeps the playback queue and drives a CacheEngine from user intents and engine events. Two
 * orders are kept in step: state.queue is the display order, with state.currentIndex pointing into
 * it. queueIds is the play order (shuffled or plain) of entry uids, with the private currentIndex
 * pointing into it. handleIntent and onEngineEvent are synchronized on the controller; they update
 * the StateFlow, call the engine, and then prefetchUpcoming caches the next entries in play order.
 * A start position that cannot be applied at load waits in pendingRestoreMs for the engine's
 * duration, and a coroutine turns stalled caching into a network error event.
 */
package app.playback2

import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import app.logging.BillingLoggers
import app.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** App-side owner of queue, shuffle, navigation and source-aware cache directives. */
class PlaybackController(
    private val engine: CacheEngine,
    dispatchers: CoroutineDispatchers,
    private val prefetchPreference: () -> DownloadPreference,
    private val networkClass: () -> MeteredPolicy,
    private val logger: Logger,
) {
    /**
     * Convenience constructor whose lambdas read the prefetch preference and metered policy from
     * their holders each time they are invoked, so prefetch decisions follow the latest values
     * instead of a snapshot taken at construction.
     */
    constructor(
        engine: CacheEngine,
        dispatchers: CoroutineDispatchers = DefaultDispatchers,
    ) : this(
        engine,
        dispatchers,
        { PrefetchPreferencesHolder.getPrefetchPreference() },
        { MeteredPolicyHolder.getCurrentPolicy() },
        BillingLoggers.logger(),
    )

    /**
     * Scope for the two collectors started in init; because it uses a plain Job rather than a
     * supervisor, a failure in one collector cancels the other as well.
     */
    private val scope = CoroutineScope(dispatchers.default + Job())

    /**
     * Single source of truth for UI-visible playback state; every change goes through update, so
     * readers always see a whole snapshot.
     */
    private val state = MutableStateFlow(MusicPlayerState())
    val stateFlow: StateFlow<MusicPlayerState> = state.asStateFlow()
    /**
     * With eight extra slots and DROP_OLDEST, tryEmit never fails. When collectors lag by more
     * than eight events, the oldest undelivered one is discarded, and events emitted with no
     * collector are lost.
     */
    private val eventFlow = MutableSharedFlow<PlaybackEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<PlaybackEvent> = eventFlow.asSharedFlow()
    /**
     * Play order as entry uids, either shuffled or equal to the display order; each method that
     * changes the queue rewrites it alongside state.queue.
     */
    private var queueIds = emptyList<Long>()
    /**
     * Index into queueIds, not into state.queue, and -1 without a current entry. Example: display
     * [A,B,C] with play order [B,C,A] and B current gives state.currentIndex 1 but currentIndex 0.
     */
    private var currentIndex = -1
    /**
     * Counter for QueueEntry uids that only grows, so the same track queued twice gets two
     * distinct uids.
     */
    private var nextItemId = 0L
    /**
     * Uid of the entry a skip or repeat is switching to. While it matches the current entry and
     * state says playing, a not-playing report from the engine is treated as part of the switch
     * and ignored.
     */
    private var pendingTrackId: Long? = null
    /**
     * Start position waiting for the engine's Duration event. It is applied once there and
     * cleared, or cleared earlier when playCurrent or playQueue starts something else.
     */
    private var pendingRestoreMs: Long? = null
    /**
     * Whether the deferred restore should end playing (true) or paused; play, pause and toggle
     * rewrite it while a restore is pending.
     */
    private var resumeOnRestore = false
    /**
     * Entry uid for which the network-unavailable error was last emitted. It limits the error to
     * once per entry until a play command or the end of buffering clears it.
     */
    private val networkErrorTrackId = MutableStateFlow<Long?>(null)

    init {
        // Engine events are handled on the default dispatcher through the synchronized
        // onEngineEvent.
        scope.launch {
            engine.events.collect(::onEngineEvent)
        }
        // Reports a network error when cached bytes stop growing while a persistent track buffers.
        scope.launch {
            // The map yields the current entry uid only while playing, buffering and persistent,
            // and null otherwise. distinctUntilChanged with collectLatest cancels the polling loop
            // as soon as that value changes, for example when buffering ends.
            stateFlow
                .map { value ->
                    value.currentItem?.uid.takeIf {
                        value.isPlaying &&
                            value.isBuffering &&
                            value.currentTrack?.audio?.cachePolicy == CachePolicy.Persistent
                    }
                }
                .distinctUntilChanged()
                .collectLatest { expectedTrackId ->
                    expectedTrackId ?: return@collectLatest
                    // Polls the engine's cached byte count once a second; any growth resets the
                    // stall counter to zero.
                    var observedBytes = engine.cachedBytes
                    var stalledPolls = 0
                    delay(1_000)
                    while (true) {
                        val currentBytes = engine.cachedBytes
                        stalledPolls = if (currentBytes > observedBytes) 0 else stalledPolls + 1
                        // When offline, the first poll without growth reports; otherwise eight
                        // stalled polls in a row are needed, about eight seconds without progress.
                        // Example: online, bytes 500 then 500 at one second gives stalledPolls 1
                        // and the loop goes on.
                        if (stalledPolls > 0 && (networkClass() == MeteredPolicy.Offline || stalledPolls >= 8)) {
                            // Re-checks the current entry so no error is reported for an entry the
                            // user has already left.
                            if (state.value.currentItem?.uid == expectedTrackId) {
                                reportNetworkUnavailable()
                            }
                            return@collectLatest
                        }
                        observedBytes = currentBytes
                        delay(1_000)
                    }
                }
        }
    }

    /**
     * Entry point for every user command. It is synchronized with onEngineEvent on this instance,
     * so commands and engine callbacks do not interleave their reads and writes of the queue
     * fields.
     */
    @Synchronized
    fun handleIntent(intent: PlayerAction) {
        // Since && binds tighter than ||, this matches Play, or TogglePlayPause while paused.
        // Clearing the marker lets a fresh network error be reported for the same entry.
        if (intent == PlayerAction.Play || intent == PlayerAction.TogglePlayPause && !state.value.isPlaying) {
            networkErrorTrackId.value = null
        }
        when (intent) {
            is PlayerAction.PlayQueue ->
                playQueue(
                    intent.tracks,
                    intent.startIndex,
                    intent.sourceKey,
                    intent.restartIfActive,
                    intent.queuePolicy,
                )
            is PlayerAction.RestoreQueue ->
                restoreQueue(intent.tracks, intent.startIndex, intent.positionMs, intent.sourceKey, intent.queuePolicy)
            is PlayerAction.PlayQueueAtPosition ->
                setQueueAndPlay(intent.tracks, intent.startIndex, intent.positionMs, intent.sourceKey, intent.queuePolicy, true)
            is PlayerAction.PlayNext -> enqueueTracks(intent.tracks)
            is PlayerAction.AddToQueue -> appendTracks(intent.tracks)
            is PlayerAction.PromoteTrack -> replaceTrack(intent.track)
            is PlayerAction.AbortTransientTrack -> dropSource(intent.trackId)
            is PlayerAction.RemoveTrack -> removeTrackById(intent.trackId)
            is PlayerAction.JumpToEntry -> jumpToEntry(intent.entryUid)
            PlayerAction.TogglePlayPause -> togglePlayPause()
            PlayerAction.Play -> playExplicitly()
            PlayerAction.Pause -> pauseExplicitly()
            // Stop empties the whole queue and releases the current track rather than only
            // pausing.
            PlayerAction.Stop -> clearQueue()
            // Next counts as a manual skip, so it wraps at the ends unless the policy holds the
            // last track.
            PlayerAction.Next -> skipTrack(forward = true, manual = true)
            PlayerAction.Previous -> skipToPrevious()
            is PlayerAction.SeekTo -> engine.seekTo(intent.positionMs)
            is PlayerAction.SetShuffle -> setShuffle(intent.enabled)
            PlayerAction.ToggleShuffle -> toggleShuffle()
            PlayerAction.CyclePlayMode -> cycleRepeat()
        }
    }

    /**
     * Replaces the queue and starts at positionMs, playing when restart is true and paused
     * otherwise. It returns without any change when no track has a playable URL.
     */
    private fun setQueueAndPlay(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
        positionMs: Long,
        sourceKey: String?,
        policy: PlaybackQueuePolicy,
        restart: Boolean,
    ) {
        val (entries, safeStart) = filterPlayable(tracks, startIndex)
        if (entries.isEmpty()) return
        pendingTrackId = null
        // Shuffle applies only when the policy defers to the user's preference. The shuffled order
        // begins with the chosen entry, which is why currentIndex becomes 0.
        val customOrder = policy.playOrder == PlayOrder.RespectUserPreference && state.value.shuffle
        queueIds = if (customOrder) buildShuffledOrder(entries, safeStart) else entries.map { it.uid }
        currentIndex = if (customOrder) 0 else safeStart
        val track = entries[safeStart].track
        // Clamps into the known duration, or only to non-negative when the duration is missing or
        // zero. Example: 200000 with duration 180000 gives 180000; -5 with no duration gives 0.
        val boundedPosition = track.durationMs?.takeIf { it > 0 }?.let { positionMs.coerceIn(0L, it) } ?: positionMs.coerceAtLeast(0L)
        // Persistent tracks on an engine that implements PlaybackControl are loaded directly at
        // the position. Every other case defers the seek to the Duration event through
        // pendingRestoreMs.
        val restoreController = (engine as? PlaybackControl)?.takeIf {
            track.audio.cachePolicy == CachePolicy.Persistent
        }
        pendingRestoreMs = boundedPosition.takeIf { restoreController == null }
        // Only the deferred path needs resumeOnRestore, because the direct path plays or pauses
        // right below.
        resumeOnRestore = restart && restoreController == null
        state.update {
            it.copy(
                queue = entries,
                currentIndex = safeStart,
                isPlaying = restart,
                isBuffering = true,
                durationMs = track.durationMs ?: 0L,
                queueSourceKey = sourceKey,
                queuePolicy = policy,
            )
        }
        reportPlaybackSource(sourceKey, "user")
        if (restoreController != null) {
            restoreController.loadTrackAt(track, boundedPosition)
        } else {
            // The Duration handler repeats this seek with the pending position, clamped to the
            // reported duration.
            engine.prefetch(track)
            engine.seekTo(boundedPosition)
        }
        // engine.reset() is the call this class uses on every pause path.
        if (restart) engine.play() else engine.reset()
        prefetchUpcoming()
    }
    /**
     * Skips tracks with a blank URL and gives each remaining track a fresh uid.
     */
    private fun toQueueItems(tracks: List<PlaybackTrack>): List<QueueEntry> =
        tracks.filter { it.audio.url.isNotBlank() }.map { QueueEntry(nextItemId++, it) }

    @Synchronized
    private fun onEngineEvent(event: PlayerEvent) {
        when (event) {
            is PlayerEvent.Duration -> {
                logger.debug(
                    tag = TAG,
                    message =
                        "event=duration track=${state.value.currentTrack?.trackId ?: "none"} " +
                            "durationMs=${event.durationMs} pendingRestoreMs=${pendingRestoreMs ?: -1L} " +
                            "statePlaying=${state.value.isPlaying}",
                )
                state.update { it.copy(durationMs = event.durationMs) }
                // Applies a deferred start position once, clamped to the reported duration.
                // Example: pending 200000 with durationMs 180000 seeks to 180000; a negative
                // duration clamps the seek to 0.
                pendingRestoreMs?.let { restorePositionMs ->
                    pendingRestoreMs = null
                    val shouldResume = resumeOnRestore
                    resumeOnRestore = false
                    engine.seekTo(restorePositionMs.coerceIn(0L, event.durationMs.coerceAtLeast(0L)))
                    // Ends in whichever state play, pause or toggle requested while the restore
                    // was waiting.
                    if (shouldResume) {
                        engine.play()
                        state.update { it.copy(isPlaying = true) }
                    } else {
                        engine.reset()
                        state.update { it.copy(isPlaying = false) }
                    }
                }
            }
            is PlayerEvent.Buffering -> {
                // The end of buffering clears the network-error marker, so a later stall of the
                // same entry can be reported again.
                if (!event.isBuffering) {
                    networkErrorTrackId.value = null
                }
                state.update { it.copy(isBuffering = event.isBuffering) }
            }
            is PlayerEvent.PlaybackState -> {
                logger.debug(
                    tag = TAG,
                    message =
                        "event=playback_state nativePlaying=${event.isPlaying} " +
                            "before=${state.value.isPlaying} track=${state.value.currentTrack?.trackId ?: "none"}",
                )
                onPlaybackStateChanged(event.isPlaying)
            }
            PlayerEvent.Completed -> onTrackCompleted()
            is PlayerEvent.Error -> {
                // The network-unavailable message goes through the once-per-entry filter; any
                // other message is emitted as it is.
                if (event.message == "playback_network_unavailable") reportNetworkUnavailable() else eventFlow.tryEmit(PlaybackEvent.Error(event.message))
            }
        }
    }

    /**
     * Copies the engine's playing flag into state with one exception. A not-playing report is
     * ignored while pendingTrackId names the current entry and state says playing, which covers
     * the gap while a skip loads. Example: a skip to uid 7 sets pendingTrackId 7 and isPlaying
     * true, so an engine false in between is dropped, and the next true clears the marker.
     */
    private fun onPlaybackStateChanged(playing: Boolean) {
        if (playing) {
            pendingTrackId = null
            state.update { it.copy(isPlaying = true) }
        } else if (pendingTrackId == null || pendingTrackId != state.value.currentItem?.uid || !state.value.isPlaying) {
            pendingTrackId = null
            state.update { it.copy(isPlaying = false) }
        }
    }

    /**
     * Chooses what follows the natural end of a track: nothing on an empty queue, a restart under
     * RepeatMode2.One, and otherwise an automatic forward skip whose boundary rules live in
     * skipTrack.
     */
    private fun onTrackCompleted() {
        val current = state.value
        if (current.currentItem == null) {
            logger.debug(
                tag = TAG,
                message = "event=completed decision=ignore_empty_queue",
            )
            return
        }
        val repeatCurrent = current.repeatMode == RepeatMode2.One
        logger.info(
            tag = TAG,
            message =
                "event=completed track=${current.currentTrack?.trackId ?: "none"} " +
                    "statePlaying=${current.isPlaying} repeat=${current.repeatMode} " +
                    "decision=${if (repeatCurrent) "restart" else "advance"}",
        )
        if (repeatCurrent) {
            state.update { it.copy(isPlaying = true, isBuffering = true) }
            playCurrent(source = "auto")
            return
        }
        skipTrack(forward = true, manual = false)
    }
    /**
     * Flips between playing and paused based on the flag in state, not the engine's. While a
     * restore is pending it also records whether that restore should resume, so the Duration
     * handler does not undo the toggle.
     */
    private fun togglePlayPause() {
        val wasPlaying = state.value.isPlaying
        logger.debug(
            tag = TAG,
            message = "command=toggle track=${state.value.currentTrack?.trackId ?: "none"} fromPlaying=$wasPlaying",
        )
        if (wasPlaying) pendingTrackId = null
        if (pendingRestoreMs != null) resumeOnRestore = !wasPlaying
        if (wasPlaying) engine.reset() else {
            reportPlaybackSource(state.value.queueSourceKey, "user")
            engine.play()
        }
        state.update { it.copy(isPlaying = !wasPlaying) }
    }

    /**
     * Pauses unconditionally, and a pending restore will also end paused.
     */
    private fun pauseExplicitly() {
        logger.debug(
            tag = TAG,
            message = "command=pause_explicit track=${state.value.currentTrack?.trackId ?: "none"}",
        )
        pendingTrackId = null
        if (pendingRestoreMs != null) resumeOnRestore = false
        engine.reset()
        state.update { it.copy(isPlaying = false) }
    }

    /**
     * Does nothing without a current entry; otherwise it resumes and, if a restore is pending,
     * makes that restore end playing.
     */
    private fun playExplicitly() {
        if (state.value.currentItem == null) return
        if (pendingRestoreMs != null) resumeOnRestore = true
        logger.debug(
            tag = TAG,
            message = "command=play_explicit track=${state.value.currentTrack?.trackId ?: "none"}",
        )
        reportPlaybackSource(state.value.queueSourceKey, "user")
        engine.play()
        state.update { it.copy(isPlaying = true) }
    }

    /**
     * Play Next puts the given tracks right after the current entry, in their given order, in both
     * the display list and the play order. Tracks are deduplicated by trackId, and a track already
     * queued is moved rather than copied. Example: queue [A,B,C] with A current and PlayNext [C]
     * gives [A,C,B].
     */
    private fun enqueueTracks(tracks: List<PlaybackTrack>) {
        val distinctTracks = tracks.filter { it.audio.url.isNotBlank() }
            .distinctBy { it.trackId }
        if (distinctTracks.isEmpty()) return
        val initial = state.value
        // On an empty queue, the tracks become a new queue capped at MAX_QUEUE_ITEMS and play from
        // the first.
        if (initial.queue.isEmpty()) {
            val entries = toQueueItems(distinctTracks).take(MAX_QUEUE_ITEMS)
            queueIds = entries.map { it.uid }
            currentIndex = 0
            startQueueAt(entries, 0, state.value.queueSourceKey, state.value.queuePolicy, source = "user")
            return
        }
        val current = initial.currentItem ?: return
        val currentUid = current.uid
        val currentTrackId = current.track.trackId
        val mutable = initial.queue.toMutableList()
        val mutableIds = queueIds.toMutableList()
        val insertedEntries = mutableListOf<QueueEntry>()
        distinctTracks.forEach { track ->
            val duplicateEntries = mutable.filter { it.track.trackId == track.trackId }
            // The current track never moves; only its other copies are removed.
            if (track.trackId == currentTrackId) {
                val duplicateUids = duplicateEntries.map { it.uid }.filter { it != currentUid }.toSet()
                mutable.removeAll { it.uid in duplicateUids }
                mutableIds.removeAll { it in duplicateUids }
            } else {
                // Reuses the first existing entry's uid with the new track data, so a moved entry
                // keeps its identity.
                val entry: QueueEntry = duplicateEntries.firstOrNull()?.copy(track = track) ?: QueueEntry(nextItemId++, track)
                val duplicateUids = duplicateEntries.map { it.uid }.toSet()
                mutable.removeAll { it.uid in duplicateUids }
                mutableIds.removeAll { it in duplicateUids }
                insertedEntries += entry
            }
        }
        // Stops when nothing was inserted or removed, which avoids a state update and a prefetch.
        if (insertedEntries.isEmpty() && mutable == initial.queue && mutableIds == queueIds) return
        val insertIndex = mutable.indexOfFirst { it.uid == currentUid }
        val idInsertIndex = mutableIds.indexOf(currentUid)
        // The current uid must be present in both lists to give an insertion point.
        if (insertIndex < 0 || idInsertIndex < 0) return
        mutable.addAll(insertIndex + 1, insertedEntries)
        mutableIds.addAll(idInsertIndex + 1, insertedEntries.map { it.uid })
        // Inserted entries and the current one are protected from the MAX_QUEUE_ITEMS cap.
        applyQueueOrder(mutable, mutableIds, currentUid, insertedEntries.map { it.uid }.toSet())
        prefetchUpcoming()
    }

    /**
     * Add to Queue appends every playable track to the end of both lists without deduplication, so
     * an already queued track gains a second entry. On overflow, applyQueueOrder trims the oldest
     * unprotected entries in play order.
     */
    private fun appendTracks(tracks: List<PlaybackTrack>) {
        val incoming = toQueueItems(tracks)
        if (incoming.isEmpty()) return
        val initial = state.value
        if (initial.queue.isEmpty()) {
            val entries = incoming.take(MAX_QUEUE_ITEMS)
            queueIds = entries.map { it.uid }
            currentIndex = 0
            startQueueAt(entries, 0, state.value.queueSourceKey, state.value.queuePolicy, source = "user")
            return
        }
        val current = initial.currentItem ?: return
        val currentUid = current.uid
        val reorderedQueue = initial.queue + incoming
        val reorderedIds = queueIds + incoming.map { it.uid }
        val mustKeep = incoming.map { it.uid }.toSet()
        applyQueueOrder(reorderedQueue, reorderedIds, currentUid, mustKeep)
        prefetchUpcoming()
    }

    /**
     * Moves through the play order, not the display order; the guard covers an empty queue and a
     * currentIndex outside queueIds. Example: play order [5,3,7] at index 2 with a manual forward
     * skip wraps to index 0, uid 5, and the display index is then found by that uid.
     */
    private fun skipTrack(forward: Boolean, manual: Boolean) {
        val value = state.value
        if (value.queue.isEmpty() || queueIds.isEmpty() || currentIndex !in queueIds.indices) return
        // Under RepeatMode2.One a manual skip restarts the current track instead of moving.
        if (manual && value.repeatMode == RepeatMode2.One) {
            // Marks the current entry as pending, so a not-playing report during the restart is
            // ignored.
            pendingTrackId = value.currentItem?.uid
            state.update { it.copy(isPlaying = true, isBuffering = true) }
            playCurrent(source = "user")
            return
        }
        val offset = if (forward) 1 else -1
        var target = currentIndex + offset
        // Past either end, a FiniteHoldLast queue replays the last track on automatic advance and
        // ignores manual skips. Otherwise manual skips wrap, while automatic advance wraps only
        // under RepeatMode2.All and stops in every other case.
        if (target !in queueIds.indices) {
            if (value.queuePolicy.boundary == Boundary.FiniteHoldLast) {
                if (!manual && forward) {
                    pendingTrackId = value.currentItem?.uid
                    state.update { it.copy(isPlaying = true, isBuffering = true) }
                    playCurrent(source = "auto")
                }
                return
            }
            if (manual) {
                target = if (forward) 0 else queueIds.lastIndex
            } else if (value.repeatMode == RepeatMode2.All) {
                target = if (forward) 0 else queueIds.lastIndex
            } else {
                pendingTrackId = null
                engine.reset()
                state.update { it.copy(isPlaying = false) }
                return
            }
        }
        currentIndex = target
        val targetId = queueIds[target]
        // Translates the play-order uid back into the display index that state exposes.
        val targetIndex = value.queue.indexOfFirst { it.uid == targetId }
        if (targetIndex < 0) return
        // Marks the target as pending, so a not-playing report while it loads keeps isPlaying
        // true.
        pendingTrackId = targetId
        state.update {
            it.copy(
                currentIndex = targetIndex,
                isPlaying = true,
                isBuffering = true,
                durationMs = value.queue[targetIndex].track.durationMs ?: 0L,
            )
        }
        // Automatic advances report the trigger auto, and manual skips report user.
        playCurrent(source = if (!manual) "auto" else "user")
        prefetchUpcoming()
    }

    private fun skipToPrevious() = skipTrack(forward = false, manual = true)

    /**
     * Promote swaps new track data into every entry with the same trackId, keeping uids, order and
     * indices. Tracks with a blank id or URL, or not in the queue, are ignored.
     */
    private fun replaceTrack(track: PlaybackTrack) {
        if (track.trackId.isBlank() || track.audio.url.isBlank()) return
        val value = state.value
        if (value.queue.none { it.track.trackId == track.trackId }) return
        val wasTransientCurrent = value.currentTrack?.let {
            it.trackId == track.trackId && it.audio.cachePolicy == CachePolicy.TransientGrowingStream
        } == true
        val updated = value.queue.map { item ->
            if (item.track.trackId == track.trackId) item.copy(track = track) else item
        }
        state.update {
            it.copy(
                queue = updated,
                durationMs = if (it.currentTrack?.trackId == track.trackId) track.durationMs ?: it.durationMs else it.durationMs,
            )
        }
        // Runs only when the current entry was a TransientGrowingStream before the swap;
        // prefetchUpcoming itself skips transient tracks.
        if (wasTransientCurrent) engine.cancelPrefetch(track)
        prefetchUpcoming()
    }

    /**
     * Removes every entry with the given trackId. If the current entry survives, only the indices
     * change. If it is removed, the entry after it in play order starts automatically, or the last
     * one when it was at the end. An empty result clears the queue.
     */
    private fun removeTrackById(trackId: String) {
        if (trackId.isBlank()) return
        val value = state.value
        val removedUids = value.queue.filter { it.track.trackId == trackId }.map { it.uid }.toSet()
        if (removedUids.isEmpty()) return
        val currentUid = value.currentItem?.uid
        val removingCurrent = currentUid != null && currentUid in removedUids
        val currentOrderIndex = currentUid?.let { queueIds.indexOf(it) } ?: -1
        // Play-order position of the current entry, falling back to currentIndex when its uid is
        // missing from queueIds.
        val removalPivot = currentOrderIndex.takeIf { it >= 0 } ?: currentIndex
        // Counts removed uids ahead of the pivot, so the pivot can be shifted to the same place in
        // the shorter list.
        val removedBeforeCurrent = queueIds.take(removalPivot.coerceAtLeast(0)).count { it in removedUids }
        val remaining = value.queue.filter { it.uid !in removedUids }
        queueIds = queueIds.filter { it !in removedUids }
        if (remaining.isEmpty()) {
            clearQueue()
            return
        }
        if (!removingCurrent) {
            currentIndex = currentUid?.let { queueIds.indexOf(it) } ?: -1
            state.update { old -> old.copy(queue = remaining, currentIndex = remaining.indexOfFirst { it.uid == currentUid }) }
            prefetchUpcoming()
            return
        }
        // Example: order [1,2,3,4] with uid 3 current at index 2, removing a track held by uids 2
        // and 3. One removal lies before the pivot, so index 2-1=1 in [1,4] selects uid 4; the
        // clamp covers a removed current at the end.
        currentIndex = (removalPivot - removedBeforeCurrent).coerceIn(0, queueIds.lastIndex)
        val targetUid = queueIds[currentIndex]
        val targetIndex = remaining.indexOfFirst { it.uid == targetUid }
        state.update {
            it.copy(
                queue = remaining,
                currentIndex = targetIndex,
                isPlaying = true,
                isBuffering = true,
                durationMs = remaining[targetIndex].track.durationMs ?: 0L,
            )
        }
        playCurrent(source = "auto")
        prefetchUpcoming()
    }

    /**
     * Emits the network-unavailable error at most once per current entry and does nothing without
     * one. compareAndSet keeps the watchdog coroutine and the engine-event path from both emitting
     * for the same entry.
     */
    private fun reportNetworkUnavailable() {
        val currentUid = state.value.currentItem?.uid ?: return
        val reportedUid = networkErrorTrackId.value
        if (reportedUid != currentUid && networkErrorTrackId.compareAndSet(reportedUid, currentUid)) {
            eventFlow.tryEmit(PlaybackEvent.Error("playback_network_unavailable"))
        }
    }

    /**
     * Abort Transient releases the track in the engine even if it is not queued, then drops all
     * its entries. Nothing else is started. When the current entry goes, both indices become -1,
     * playing, buffering and duration are reset, and the source key is dropped once the queue is
     * empty.
     */
    private fun dropSource(trackId: String) {
        if (trackId.isBlank()) return
        val value = state.value
        engine.releaseTrack(trackId)
        val removedUids = value.queue.filter { it.track.trackId == trackId }.map { it.uid }.toSet()
        if (removedUids.isEmpty()) return
        val currentUid = value.currentItem?.uid
        val removingCurrent = currentUid != null && currentUid in removedUids
        val remaining = value.queue.filter { it.uid !in removedUids }
        queueIds = queueIds.filter { it !in removedUids }
        currentIndex = if (removingCurrent) -1 else currentUid?.let(queueIds::indexOf) ?: -1
        pendingTrackId = null
        state.update {
            it.copy(
                queue = remaining,
                currentIndex = if (removingCurrent || currentUid == null) -1 else remaining.indexOfFirst { item -> item.uid == currentUid },
                isPlaying = if (removingCurrent) false else it.isPlaying,
                isBuffering = if (removingCurrent) false else it.isBuffering,
                durationMs = if (removingCurrent) 0L else it.durationMs,
                queueSourceKey = if (remaining.isEmpty()) null else it.queueSourceKey,
            )
        }
    }

    /**
     * Restores a saved queue paused at positionMs. The engine gets prefetch, seek and pause at
     * once, and the seek is repeated on Duration. resumeOnRestore starts false, so the restore
     * ends paused unless play or toggle arrives first.
     */
    private fun restoreQueue(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
        positionMs: Long,
        sourceKey: String?,
        policy: PlaybackQueuePolicy,
    ) {
        val (entries, safeStart) = filterPlayable(tracks, startIndex)
        if (entries.isEmpty()) return
        pendingTrackId = null
        val customOrder = policy.playOrder == PlayOrder.RespectUserPreference && state.value.shuffle
        queueIds = if (customOrder) buildShuffledOrder(entries, safeStart) else entries.map { it.uid }
        currentIndex = if (customOrder) 0 else safeStart
        val track = entries[safeStart].track
        // A zero or negative stored duration counts as unknown, so the position is only clamped to
        // be non-negative.
        val knownDurationMs = track.durationMs?.takeIf { it > 0 }
        val boundedPosition = knownDurationMs
            ?.let { positionMs.coerceIn(0L, it) }
            ?: positionMs.coerceAtLeast(0L)
        logger.debug(
            tag = TAG,
            message =
                "command=restore_queue track=${track.trackId} start=$safeStart " +
                    "requestedMs=$positionMs safeMs=$boundedPosition durationMs=${knownDurationMs ?: -1L} " +
                    "queueSize=${entries.size}",
        )
        pendingRestoreMs = boundedPosition
        resumeOnRestore = false
        state.update {
            it.copy(
                queue = entries,
                currentIndex = safeStart,
                isPlaying = false,
                isBuffering = true,
                durationMs = track.durationMs ?: 0L,
                queueSourceKey = sourceKey,
                queuePolicy = policy,
            )
        }
        reportPlaybackSource(sourceKey, "user")
        engine.prefetch(track)
        engine.seekTo(boundedPosition)
        engine.reset()
        logger.debug(
            tag = TAG,
            message = "command=restore_queue native=load_seek_pause statePlaying=false",
        )
        prefetchUpcoming()
    }

    /**
     * Steps through repeat all, repeat all with shuffle, repeat one, then back. Example: no
     * shuffle with All turns shuffle on; shuffle turns off and repeat becomes One; no shuffle with
     * One goes to All.
     */
    private fun cycleRepeat() {
        val current = state.value
        if (!current.shuffle && current.repeatMode == RepeatMode2.All) {
            toggleShuffle()
            return
        }
        // toggleShuffle resets repeatMode to All, so One has to be set after it.
        if (current.shuffle) {
            toggleShuffle()
            state.update { it.copy(repeatMode = RepeatMode2.One) }
        } else {
            state.update { it.copy(repeatMode = RepeatMode2.All, shuffle = false) }
        }
    }

    /**
     * Flips the shuffle flag and always sets repeat to All. With a current entry it rebuilds
     * queueIds: a shuffled order beginning at the current entry when turning on under a
     * non-Ordered policy, otherwise the plain order. The display list is left alone.
     */
    private fun toggleShuffle() {
        val value = state.value
        val next = !value.shuffle
        // Without a current entry, only the flags change.
        if (value.currentIndex !in value.queue.indices) {
            state.update { current ->
                current.copy(repeatMode = RepeatMode2.All, shuffle = next)
            }
            return
        }
        val currentUid = value.queue[value.currentIndex].uid
        // An Ordered policy keeps the plain order even when shuffle is turned on.
        val shuffled = !value.shuffle && value.queuePolicy.playOrder != PlayOrder.Ordered
        queueIds = if (shuffled) {
            buildShuffledOrder(value.queue, value.currentIndex)
        } else {
            // Use the plain queue order; currentIndex then points at the current entry in it.
            value.queue.map { it.uid }
        }
        // A shuffled order begins with the current entry, so its position is 0.
        currentIndex = if (shuffled) 0 else queueIds.indexOf(currentUid)
        state.update {
            it.copy(repeatMode = RepeatMode2.All, shuffle = next)
        }
        prefetchUpcoming()
    }

    /**
     * Looks the entry up by uid, so a stale display index cannot pick the wrong track; unknown
     * uids are ignored.
     */
    private fun jumpToEntry(entryUid: Long) {
        val index = state.value.queue.indexOfFirst { it.uid == entryUid }
        if (index >= 0) jumpToIndex(index)
    }

    /**
     * Selecting the current display index, an index outside the queue, or an entry missing from
     * queueIds does nothing. playCurrent tells the engine to play, but isPlaying in state is not
     * set here.
     */
    private fun jumpToIndex(index: Int) {
        val value = state.value
        if (index == value.currentIndex || index !in value.queue.indices) return
        val orderIndex = queueIds.indexOf(value.queue[index].uid)
        if (orderIndex >= 0) {
            currentIndex = orderIndex
            state.update {
                it.copy(
                    currentIndex = index,
                    isBuffering = true,
                    durationMs = value.queue[index].track.durationMs ?: 0L,
                )
            }
            playCurrent(source = "user")
            prefetchUpcoming()
        }
    }

    /**
     * Starts a queue from a source. When the key matches the active queue and no restart is asked
     * for, the queue is kept: only the policy is applied, and playback resumes if paused.
     * Otherwise the tracks replace the queue and play from startIndex, and any pending restore is
     * dropped.
     */
    private fun playQueue(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
        sourceKey: String?,
        restartIfActive: Boolean,
        policy: PlaybackQueuePolicy,
    ) {
        val value = state.value
        logger.debug(
            tag = TAG,
            message =
                "command=play_queue source=${sourceKey ?: "none"} restart=$restartIfActive " +
                    "start=$startIndex incoming=${tracks.getOrNull(startIndex)?.trackId ?: "none"} " +
                    "activeSource=${value.queueSourceKey ?: "none"} " +
                    "active=${value.currentTrack?.trackId ?: "none"} isPlaying=${value.isPlaying}",
        )
        if (sourceKey != null && sourceKey == value.queueSourceKey && !restartIfActive) {
            updateSource(policy)
            logger.debug(
                tag = TAG,
                message = "command=play_queue decision=reuse action=${if (!value.isPlaying) "play" else "none"}",
            )
            if (!value.isPlaying) playExplicitly()
            return
        }
        val (entries, safeStart) = filterPlayable(tracks, startIndex)
        if (entries.isEmpty()) return
        pendingRestoreMs = null
        resumeOnRestore = false
        pendingTrackId = null
        val customOrder = policy.playOrder == PlayOrder.RespectUserPreference && state.value.shuffle
        queueIds = if (customOrder) buildShuffledOrder(entries, safeStart) else entries.map { it.uid }
        currentIndex = if (customOrder) 0 else safeStart
        startQueueAt(
            entries = entries,
            startIndex = safeStart,
            sourceKey = sourceKey,
            policy = policy,
            source = if (sourceKey?.startsWith("popular-template:") == true) "auto" else "user",
        )
    }

    /**
     * Skips tracks with a blank URL and maps startIndex onto the filtered list, falling back to 0
     * when the start track was dropped or out of range. Example: tracks [A with blank URL, B, C]
     * with startIndex 2 give entries [B, C] and start 1.
     */
    private fun filterPlayable(
        tracks: List<PlaybackTrack>,
        startIndex: Int,
    ): Pair<List<QueueEntry>, Int> {
        val playable = tracks.withIndex().filter { it.value.audio.url.isNotBlank() }
        val queue = toQueueItems(playable.map { it.value })
        val mappedStart = playable.indexOfFirst { it.index == startIndex }
            .takeIf { index -> index >= 0 } ?: 0
        return queue to mappedStart
    }

    /**
     * Replaces the queue and plays entries[startIndex]. Callers set queueIds and currentIndex
     * beforehand and pass a non-empty list with a valid startIndex.
     */
    private fun startQueueAt(
        entries: List<QueueEntry>,
        startIndex: Int,
        sourceKey: String?,
        policy: PlaybackQueuePolicy,
        source: String,
    ) {
        state.update {
            it.copy(
                queue = entries,
                currentIndex = startIndex,
                isPlaying = true,
                isBuffering = true,
                durationMs = entries[startIndex].track.durationMs ?: 0L,
                queueSourceKey = sourceKey,
                queuePolicy = policy,
            )
        }
        playCurrent(source = source)
        prefetchUpcoming()
    }

    /**
     * Starts the current entry after asking the engine to prefetch it. Any deferred restore is
     * dropped first, so its position is never applied to this entry.
     */
    private fun playCurrent(source: String = "user") {
        pendingRestoreMs = null
        resumeOnRestore = false
        val track = state.value.currentTrack ?: return
        reportPlaybackSource(state.value.queueSourceKey, source)
        engine.prefetch(track)
        engine.play()
    }

    /**
     * Splits a key of the form kind:rest into a source and a key for engine.notifyEvent. Example:
     * "album-list:abc" gives source album_list and key abc; "radio" gives source radio and key
     * null; a null or blank key gives source unknown.
     */
    private fun reportPlaybackSource(sourceKey: String?, actor: String) {
        val trimmed = sourceKey?.trim().orEmpty()
        engine.notifyEvent(
            source = trimmed.substringBefore(':').replace('-', '_').ifBlank { "unknown" },
            key = trimmed.substringAfter(':', "").ifBlank { null },
            trigger = actor,
        )
    }

    /**
     * Returns the current uid followed by the rest in random order. If that order would start with
     * the entry that followed the current one in the display list, the first and last are swapped
     * whenever two or more remain. An invalid currentIndex yields the plain order.
     */
    private fun buildShuffledOrder(entries: List<QueueEntry>, currentIndex: Int): List<Long> {
        val current = entries.getOrNull(currentIndex)?.uid ?: return entries.map { it.uid }
        val remaining = entries.map { it.uid }.filter { it != current }.shuffled().toMutableList()
        val originallyNext = entries.getOrNull(currentIndex + 1)?.uid
        if (remaining.size > 1 && remaining.firstOrNull() == originallyNext) {
            val last = remaining.lastIndex
            val first = remaining[0]
            remaining[0] = remaining[last]
            remaining[last] = first
        }
        return listOf(current) + remaining
    }

    /**
     * Empties everything: it releases the current track in the engine, pauses it, clears both
     * orders and the pending markers, and resets state to an empty queue with the default policy.
     * Shuffle and repeat mode stay as they were.
     */
    private fun clearQueue() {
        pendingRestoreMs = null
        resumeOnRestore = false
        pendingTrackId = null
        state.value.currentTrack?.let { engine.releaseTrack(it.trackId) }
        engine.reset()
        queueIds = emptyList()
        currentIndex = -1
        state.update {
            it.copy(
                queue = emptyList(),
                currentIndex = -1,
                isPlaying = false,
                isBuffering = false,
                durationMs = 0L,
                queueSourceKey = null,
                queuePolicy = PlaybackQueuePolicy.Default,
            )
        }
    }

    /**
     * Toggles only when the requested value differs, so repeated SetShuffle calls do not
     * reshuffle.
     */
    private fun setShuffle(enabled: Boolean) {
        if (state.value.shuffle == enabled) return
        toggleShuffle()
    }

    /**
     * Applies a new policy to the active queue and rebuilds queueIds: plain order for Ordered, a
     * fresh shuffle from the current entry when shuffle is on, otherwise plain order. An unchanged
     * policy does nothing, so an existing shuffle is not redrawn.
     */
    private fun updateSource(policy: PlaybackQueuePolicy) {
        val value = state.value
        if (value.queuePolicy == policy) return
        if (value.currentItem != null) {
            if (policy.playOrder == PlayOrder.Ordered) {
                queueIds = value.queue.map { it.uid }
                currentIndex = value.currentIndex
            } else if (value.shuffle) {
                queueIds = buildShuffledOrder(value.queue, value.currentIndex)
                currentIndex = 0
            } else {
                queueIds = value.queue.map { it.uid }
                currentIndex = value.currentIndex
            }
        }
        state.update { it.copy(queuePolicy = policy) }
        prefetchUpcoming()
    }

    /**
     * Asks the engine to cache upcoming entries in play order within a byte budget chosen from the
     * preference, the network class and whether the engine is playing. Denied stops here, Allowed
     * passes -1 as contentLength, and Limited passes its bytesPerSecond. TransientGrowingStream
     * tracks and blank URLs are skipped.
     */
    private fun prefetchUpcoming() {
        val value = state.value
        if (value.queue.isEmpty() || currentIndex !in queueIds.indices) return
        val budget = DownloadPolicy.resolveDownloadPolicy(
            preference = prefetchPreference(),
            network = networkClass(),
            allowLimited = engine.isPlaying,
        )
        val maxBytes = when (budget) {
            DownloadLimit.Allowed -> -1L
            DownloadLimit.Denied -> return
            is DownloadLimit.Limited -> budget.bytesPerSecond
        }

        prefetchIds(value).forEach { uid ->
            val track = value.queue.firstOrNull { it.uid == uid }?.track ?: return@forEach
            if (track.audio.url.isBlank() || track.audio.cachePolicy == CachePolicy.TransientGrowingStream) return@forEach
            engine.startCaching(
                url = track.audio.url,
                cacheKey = track.audio.cacheKey,
                contentType = track.audio.mimeType,
                contentLength = maxBytes,
            )
        }
    }

    /**
     * A queue of one entry yields nothing. Under a Circular boundary with RepeatMode2.All, the
     * next PRELOAD_COUNT uids wrap around, with the current uid and repeats removed. Example: two
     * entries at index 1 give indices 0, 1, 0, leaving only the uid at index 0. Other cases use
     * the positions DownloadPolicy.windowAround returns for currentIndex.
     */
    private fun prefetchIds(value: MusicPlayerState): List<Long> {
        if (queueIds.size <= 1 || currentIndex !in queueIds.indices) return emptyList()
        if (value.queuePolicy.boundary == Boundary.Circular && value.repeatMode == RepeatMode2.All) {
            return (1..PRELOAD_COUNT).map { queueIds[(currentIndex + it) % queueIds.size] }
                .filter { it != queueIds[currentIndex] }
                .distinct()
        }
        return DownloadPolicy.windowAround(
            currentIndex,
            queueIds.size,
            PRELOAD_COUNT,
            0,
        ).map { queueIds[it] }
    }

    /**
     * Caps the play order at MAX_QUEUE_ITEMS by removing from its front, skipping mustKeep and the
     * current uid, and falls back to any non-current uid once only protected ones remain. The
     * display list keeps only surviving uids, and both indices are recomputed from currentUid.
     * Example: 100 entries plus 3 appended removes the first three unprotected uids in play order.
     */
    private fun applyQueueOrder(
        entries: List<QueueEntry>,
        orderedIds: List<Long>,
        currentUid: Long,
        mustKeep: Set<Long>,
    ) {
        val protectedIds = mustKeep + currentUid
        var cappedIds = orderedIds.toMutableList()
        while (cappedIds.size > MAX_QUEUE_ITEMS) {
            val removable = cappedIds.indexOfFirst { it !in protectedIds }
            val fallback = cappedIds.indexOfFirst { it != currentUid }
            val removeIndex = if (removable >= 0) removable else fallback
            if (removeIndex < 0) break
            cappedIds.removeAt(removeIndex)
        }
        val keptIds = cappedIds.toSet()
        val cappedEntries = entries.filter { it.uid in keptIds }
        queueIds = cappedIds
        currentIndex = cappedIds.indexOf(currentUid)
        state.update {
            it.copy(
                queue = cappedEntries,
                currentIndex = cappedEntries.indexOfFirst { item -> item.uid == currentUid },
            )
        }
    }

    /**
     * MAX_QUEUE_ITEMS bounds queues built or grown by Play Next and Add to Queue; PRELOAD_COUNT is
     * how many upcoming entries prefetch considers.
     */
    private companion object {
        const val TAG = "HHPlaybackDiag"
        const val MAX_QUEUE_ITEMS = 100
        const val PRELOAD_COUNT = 3
    }
}
