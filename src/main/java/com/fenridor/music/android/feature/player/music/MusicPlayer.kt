/*
 * Plays music through a Media3 MediaController connected to MusicService's session and exposes the
 * result as PlayerEvents on a shared flow, plus StateFlows for position, a playback snapshot,
 * buffered progress and the scrub range. Commands go through runOnController, which runs them on
 * the main thread against a connected controller or queues them in order and connects first.
 * Loading a track resets per-track state, starts disk caching for persistent sources and sets the
 * media item. A 250 ms polling coroutine then refreshes buffered progress, seek range, position
 * and the lyric subtitle until a paused track stops changing. A growing stream uses its own seek
 * bookkeeping and can be replaced by a final track registered through cancelPrefetch. Telemetry
 * covers the play request and result, first-audible latency, listen segments, and one qualified
 * play per load after 30 s of playing.
 */
package com.fenridor.music.android.feature.player.music

import app.devicephone.SessionState
import app.analytics2.Analytics
import app.analytics2.AnalyticsEvents
import app.analytics2.BusinessTelemetryEvent
import app.analytics2.DiagnosticLogEntry
import app.analytics2.EventType
import app.analytics2.LogLevel2
import app.analytics2.TelemetryHub
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.AppServices
import app.analytics.LaunchTracker
import com.google.common.util.concurrent.ListenableFuture
import app.telemetry.ReporterHolder
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.log.Logger
import app.mediacache.MediaCacheProvider
import app.mediacache.PreloadManager
import app.media.notify.AttributionTracker
import app.playback2.TimedLyricSentence
import app.media.notify.LyricTracker
import app.media.notify.NativePlaybackSnapshot
import app.media.notify.PendingRequestGate
import app.media.notify.PlaceholderArtwork
import app.telemetry.PlaybackStartContent
import app.perf.PerfContext
import app.playback2.CachePolicy
import app.playback2.PlaybackControl
import app.playback2.PlaybackTrack
import app.playback2.PlayerEvent
import resources.R

/**
 * Only the application context is kept. Every coroutine here (polling, reconnect, qualified-play
 * report) is launched in the caller's scope, so cancelling that scope stops them all.
 */
class MusicPlayer(
    context: Context,
    private val scope: CoroutineScope,
) : PlaybackControl {
    private val appContext: Context = context.applicationContext
    /**
     * With no replay, a collector only sees events emitted after it subscribes. The 32-slot buffer
     * with DROP_OLDEST means tryEmit never suspends and does not fail; when the buffer is full the
     * oldest unread event is discarded.
     */
    private val eventFlow = MutableSharedFlow<PlayerEvent>(
        replay = 0,
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: SharedFlow<PlayerEvent> = eventFlow
    private val attribution = AttributionTracker()
    /**
     * Trigger recorded by notifyEvent, always "auto" or "user", and sent with every play attempt.
     */
    private var source: String = "user"
    private val position = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = position.asStateFlow()
    /**
     * Each snapshot carries the load generation, start position and uptime of the latest executed
     * load, so consumers can tell a fresh load from progress within the same item.
     */
    private val playbackInfo = MutableStateFlow(NativePlaybackSnapshot())
    val playbackSnapshot: StateFlow<NativePlaybackSnapshot> = playbackInfo.asStateFlow()
    private val buffered = MutableStateFlow(0L)
    private val bufferedState: StateFlow<Long> = buffered.asStateFlow()
    /**
     * Null while unknown, after a load or unload, on disconnect, or during a growing-stream seek;
     * otherwise the range CachePolicyResolver.cacheRange allows for scrubbing.
     */
    private val scrubRange = MutableStateFlow<LongRange?>(null)
    private val scrubRangeState: StateFlow<LongRange?> = scrubRange.asStateFlow()
    /**
     * Incremented only inside the deferred load action, so it counts loads the controller actually
     * executed, not loads that were requested.
     */
    private var loadGeneration = 0L
    private var loadStartPositionMs = 0L
    private var loadUptimeMs = 0L
    private var controller: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Actions waiting for a connected controller. onControllerConnected runs them first-in
     * first-out, so a load queued before a seek still runs first.
     */
    private val pending = ArrayDeque<(MediaController) -> Unit>()
    private var reconnectJob: Job? = null
    private var released = false
    private var positionJob: Job? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Decides the published playing state from recorded play/pause requests and the native state.
     * scheduleDelayedPublish re-publishes at 450 and 2000 ms, the same values passed here.
     */
    private val debouncer = PendingRequestGate(minIntervalMs = 450L, maxAgeMs = 2000L)
    /**
     * Target of a seek on a non-growing source. resolveCurrentPosition reports it until the player
     * lands within 1 s of it or seekDeadline (5 s after the seek) passes.
     */
    private var pendingSeekMs: Long? = null
    private var seekDeadline = 0L
    /**
     * Growing-stream seek target, the time it was issued and its 5 s deadline. While it is
     * pending, isStreamSeekPending tells CachePolicyResolver a seek is in flight.
     */
    private var streamSeekMs: Long? = null
    private var streamSeekAt = 0L
    private var streamSeekDeadline = 0L
    private val audioCache = PreloadManager(appContext)
    override val isPlaying: Boolean = true

    @Volatile
    private var loadStartedAt = 0L

    @Volatile
    private var loadingTrackId: String? = null

    @Volatile
    private var currentTrack: PlaybackTrack? = null

    @Volatile
    private var cacheKey: String? = null

    @Volatile
    private var streamMode: CachePolicy = CachePolicy.Persistent

    /**
     * Once true, updateBuffered stops polling the cache and reports the full duration as buffered.
     * It is recomputed on each load or swap.
     */
    @Volatile
    private var fullyCached = false

    // Final track that replaces a growing stream once it is available.
    private var transientTrack: PlaybackTrack? = null
    /**
     * Throttles the fully-cached check in updateBuffered to at most once per second; set to 0 on
     * load so the first tick checks at once.
     */
    private var nextCacheCheckAt = 0L
    /**
     * Highest buffered position seen per cache key, so returning to a track restores its progress
     * bar. LinkedHashMap keeps insertion order: rememberBuffered evicts the earliest-inserted key,
     * and updating an existing key keeps its place.
     */
    private val bufferedByKey = LinkedHashMap<String, Long>()
    private val transientStream = MutableStateFlow(false)
    val isTransientStream: StateFlow<Boolean> = transientStream.asStateFlow()
    /**
     * True from cancelPrefetch registering a final track until swapToFinalTrack installs it or the
     * track is loaded over or unloaded.
     */
    private val transitioning = MutableStateFlow(false)
    private val transitioningState: StateFlow<Boolean> = transitioning.asStateFlow()

    /**
     * Set per load from whether the start of the source is already cached; it selects "cache_hit"
     * versus "remote" in every report.
     */
    @Volatile
    private var cacheHit = false

    /**
     * These three start true so that no first-audible, ready or result report fires before the
     * first load; loadTrackInternal sets them to false.
     */
    @Volatile
    private var firstAudibleReported = true

    @Volatile
    private var readyReported = true

    @Volatile
    private var resultReported = true

    /**
     * Built per load and sent with both the request and the result telemetry so the two can be
     * joined; report methods do nothing while it is null.
     */
    @Volatile
    private var playTraceId: String? = null

    @Volatile
    private var readyAt = 0L

    /**
     * Time of the last natural ENDED. reportFirstAudible uses it to measure the gap to the next
     * track, then clears it.
     */
    @Volatile
    private var endedAt = 0L

    /**
     * Regenerated on every load by resetTrackState, so listen segments, play attempts, starts and
     * errors for one load share an id.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    private var playStartSec = 0L
    /**
     * Counts play-start reports over this player's lifetime; resetTrackState does not clear it.
     */
    private var playCount = 0
    private var playReported = true
    /**
     * Open listen segment: media position at its start and elapsed-realtime when it opened. Both
     * are null when no segment is open.
     */
    private var segmentStartMs: Long? = null
    /**
     * Last (old, new) seek position pair, so a seek discontinuity reported twice with the same
     * positions closes the segment only once.
     */
    private var lastSeek: Pair<Long, Long>? = null
    private var segmentStartedAt: Long? = null
    /**
     * Qualified-play accounting: accumulatedPlayMs holds closed playing intervals and
     * foregroundedAt the start of the open one. Both reset on every load and unload.
     */
    private var qualifiedReported = false
    private var accumulatedPlayMs = 0L
    private var foregroundedAt: Long? = null
    private val lyrics = LyricTracker()

    private val playerListener = object : Player.Listener {
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Only user or command seeks matter here. The segment is closed at the pre-seek
            // position, so the span before the jump is reported as listened.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                val seek = oldPosition.positionMs to newPosition.positionMs
                if (lastSeek != seek) {
                    lastSeek = seek
                    flushListenSegment("seek", oldPosition.positionMs)
                    val current = controller
                    // A new segment opens at the landing position only if the controller is
                    // playing and the debouncer also publishes playing.
                    if (current != null && current.isPlaying && debouncer.resolvePlaying(true)) {
                        segmentStartMs = newPosition.positionMs.coerceAtLeast(0L)
                        segmentStartedAt = SystemClock.elapsedRealtime()
                    }
                }
            }
        }

        // Errors are handled in three ways: swap to a registered final track, treat a growing
        // stream as interrupted, or report a load failure and emit an Error event.
        override fun onPlayerError(error: PlaybackException) {
            val current = controller
            // With a final track waiting, an error on the growing stream is not surfaced; playback
            // continues from the same position on the final source.
            if (current != null && transientTrack != null) {
                swapToFinalTrack(current, current.currentPosition.coerceAtLeast(0L), current.playWhenReady)
                return
            }
            // A growing stream with no final track is paused with the "stream interrupted"
            // message, and no load-failure result is reported.
            if (current != null && streamMode == CachePolicy.TransientGrowingStream) {
                flushListenSegment("error")
                reportPlaybackError(error)
                failTransientStream(current)
                return
            }
            flushListenSegment("error")
            reportLoadFailure(error.errorCodeName)
            reportPlaybackError(error)
            // Errors with one of the three listed codes emit a fixed key so the UI can show a
            // network message; any other error emits its code name.
            val networkError = setOf(2001, 2002, 2004).contains(error.errorCode)
            val message = if (networkError) {
                "playback_network_unavailable"
            } else {
                error.errorCodeName
            }
            eventFlow.tryEmit(PlayerEvent.Error(message))
        }

        // Seek availability can change with the available commands, so the scrub range is
        // recomputed and polling restarted.
        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            controller?.let { computeSeekRange(it) }
            startPositionUpdates()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Publishing goes through the debouncer, so a brief native flip may not change the
            // published state. Any pause closes the open listen segment.
            publishPlaying(playWhenReady)
            if (!playWhenReady) {
                flushListenSegment("pause")
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // playWhenReady is passed instead of the native isPlaying, so buffering while playback
            // is requested still counts as playing.
            val published = publishPlaying(controller?.playWhenReady ?: isPlaying)
            // Only actual audio output with a published playing state starts timing and telemetry.
            // Otherwise the open qualified-play interval is closed.
            if (isPlaying && published) {
                startPositionUpdates()
                reportFirstAudible()
                beginListenSegment()
                markPlayingStarted()
                return
            }
            accumulatePlayTime()
            startPositionUpdates()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            Logger.d(
                "HHPlaybackDiag",
                "native_event=playback_state state=${stateName(playbackState)} track=${loadingTrackId ?: "none"} " +
                    "playWhenReady=${controller?.playWhenReady} positionMs=${controller?.currentPosition ?: -1L}",
            )
            controller?.let { computeSeekRange(it) }
            startPositionUpdates()
            when (playbackState) {
                Player.STATE_BUFFERING -> eventFlow.tryEmit(PlayerEvent.Buffering(true))
                Player.STATE_READY -> {
                    eventFlow.tryEmit(PlayerEvent.Buffering(false))
                    // readyAt keeps the first READY of each load only; later READY states after
                    // rebuffering do not move it.
                    if (!readyReported) {
                        readyReported = true
                        readyAt = SystemClock.elapsedRealtime()
                    }
                    val current = controller
                    if (current != null) {
                        // Duration is emitted only when the player knows it; C.TIME_UNSET is
                        // skipped.
                        val durationMs = current.duration.takeIf { it != C.TIME_UNSET }
                        if (durationMs != null) {
                            eventFlow.tryEmit(PlayerEvent.Duration(durationMs))
                        }
                    }
                }
                Player.STATE_ENDED -> {
                    Logger.e(
                        "HHPlaybackDiag",
                        "native_event=ended track=${loadingTrackId ?: "none"} playWhenReady=${controller?.playWhenReady} " +
                            "positionMs=${controller?.currentPosition ?: -1L} durationMs=${controller?.duration ?: -1L}",
                    )
                    val current = controller
                    // ENDED on a growing stream with a registered final track resumes on the final
                    // source at the same position instead of completing.
                    if (current != null && transientTrack != null) {
                        swapToFinalTrack(current, current.currentPosition.coerceAtLeast(0L), current.playWhenReady)
                        return
                    }
                    // Modes that CachePolicyResolver says are not persistent treat ENDED as an
                    // interruption, not a finished track.
                    if (current != null && !CachePolicyResolver.isPersistent(streamMode)) {
                        failTransientStream(current)
                        return
                    }
                    // A real completion closes the segment at the current position and records
                    // endedAt for the track-gap measurement.
                    flushListenSegment("ended")
                    endedAt = SystemClock.elapsedRealtime()
                    eventFlow.tryEmit(PlayerEvent.Completed)
                }
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            controller?.let { computeSeekRange(it) }
            startPositionUpdates()
        }
    }

    /**
     * The body runs through runOnMain, so controller state is changed on the main thread.
     */
    private val controllerListener = object : MediaController.Listener {
        override fun onDisconnected(disconnectedController: MediaController) {
            runOnMain {
                // A disconnect from a controller that has already been replaced is ignored.
                if (controller !== disconnectedController) return@runOnMain
                disconnectedController.removeListener(playerListener)
                controller = null
                // Seek state is cleared with the controller because it refers to the old
                // connection's position.
                scrubRange.value = null
                streamSeekMs = null
                streamSeekAt = 0L
                streamSeekDeadline = 0L
                if (!released) {
                    Logger.e("HHPlayer", "media controller disconnected; reconnecting")
                    scheduleReconnect()
                }
            }
        }
    }

    /**
     * Maps the attribution source to the playlist type used for qualified plays. For example,
     * source "profile" with refId "liked" gives "LIKED", and an unknown source gives "FEED".
     */
    private fun resolvePlaylistType(): String = when (attribution.getCurrent().source) {
        "create" -> "USER_PLAYLIST"
        "profile" -> if (attribution.getCurrent().refId == "liked") "LIKED" else "USER_PLAYLIST"
        "rank" -> "PLAYLIST"
        "scene" -> "SCENE"
        "generation" -> "USER_PLAYLIST"
        "playlist" -> "PLAYLIST"
        else -> "FEED"
    }

    /**
     * Both branches end in seekTo and a polling restart; they differ in what position is shown
     * while the seek lands.
     */
    private fun seekWithin(controller: MediaController, positionMs: Long) {
        val target = positionMs.coerceAtLeast(0L)
        // Growing streams show the player's real position. The scrub range is cleared until
        // isStreamSeekPending reports the seek landed or its 5 s expired.
        if (streamMode == CachePolicy.TransientGrowingStream) {
            pendingSeekMs = null
            seekDeadline = 0L
            val now = SystemClock.elapsedRealtime()
            streamSeekMs = target
            streamSeekAt = now
            streamSeekDeadline = now + 5000L
            scrubRange.value = null
        } else {
            // Other sources show the target at once, and resolveCurrentPosition keeps returning it
            // until the player catches up, so the progress bar does not jump back.
            pendingSeekMs = target
            seekDeadline = SystemClock.elapsedRealtime() + 5000L
            updateState(controller, target)
        }
        controller.seekTo(target)
        startPositionUpdates()
    }

    /**
     * Only one polling job runs at a time. Callbacks, loads and seeks call this freely, and it is
     * a no-op while the job is active.
     */
    private fun startPositionUpdates() {
        if (positionJob?.isActive == true) return
        positionJob = scope.launch {
            // Stall detection. A tick counts as stalled when the controller is neither playing nor
            // buffering, no cache fill is pending for the key, and buffered progress equals the
            // previous tick. Four stalled ticks in a row (about 1 s) end the loop.
            var lastBuffered = -1L
            var stalledTicks = 0
            while (isActive) {
                val current = controller
                if (current != null) {
                    val bufferedMs = updateBuffered(current)
                    computeSeekRange(current)
                    val currentMs = resolveCurrentPosition(current)
                    updateState(current, currentMs)
                    updateLyricMetadata(current, currentMs)
                    if (current.isPlaying) {
                        refreshListenSegment()
                        maybeReportQualifiedPlay()
                    }
                    // For example, while paused with buffered stuck at 90000 ms, the count goes 1,
                    // 2, 3, 4 and polling stops. Any growth in buffered progress, or a pending
                    // fill, resets it to 0.
                    stalledTicks = if (!current.isPlaying && current.playbackState != Player.STATE_BUFFERING) {
                        val key = cacheKey
                        if ((key == null || !audioCache.isPending(key)) && bufferedMs == lastBuffered) {
                            stalledTicks + 1
                        } else {
                            0
                        }
                    } else {
                        0
                    }
                    // Stop polling once a paused track has stopped buffering.
                    if (stalledTicks >= 4) break
                    lastBuffered = bufferedMs
                }
                delay(250L)
            }
            // Cleared so the next startPositionUpdates launches a fresh job rather than seeing a
            // finished one.
            positionJob = null
        }
    }

    /**
     * At most one connection attempt is in flight. It is skipped when released or already
     * connected.
     */
    private fun connectController() {
        if (released) return
        if (controller?.isConnected == true) return
        if (controllerFuture != null) return
        val token = SessionToken(appContext, ComponentName(appContext, MusicService::class.java))
        val future = MediaController.Builder(appContext, token).setListener(controllerListener).buildAsync()
        controllerFuture = future
        // The callback runs on the main executor, so onControllerConnected and the queued actions
        // it drains run on the main thread.
        future.addListener({ onControllerConnected(future) }, ContextCompat.getMainExecutor(appContext))
    }

    /**
     * Opens a segment only if none is open, a track is loaded and the published state is playing.
     * It starts at the last published position.
     */
    private fun beginListenSegment() {
        if (debouncer.resolvePlaying(controller?.playWhenReady == true) && segmentStartMs == null && loadingTrackId != null) {
            segmentStartMs = position.value.coerceAtLeast(0L)
            segmentStartedAt = SystemClock.elapsedRealtime()
        }
    }

    private fun onControllerConnected(future: ListenableFuture<MediaController>) {
        // A future that is no longer the current attempt is ignored.
        if (controllerFuture !== future) return
        controllerFuture = null
        val result = runCatching { future.get() }
        val error = result.exceptionOrNull()
        // A failed connection retries after 500 ms through scheduleReconnect; queued actions stay
        // queued.
        if (error != null) {
            Logger.e("HHPlayer", "media controller connection failed: ${error.javaClass.simpleName}: ${error.message}")
            scheduleReconnect()
            return
        }
        val connected = result.getOrThrow()
        // A controller that connects after release is released at once and never installed.
        if (released) {
            connected.release()
            return
        }
        connected.addListener(playerListener)
        controller = connected
        Logger.d(
            "HHPlaybackDiag",
            "native_controller=connected playbackState=${stateName(connected.playbackState)} " +
                "playWhenReady=${connected.playWhenReady} mediaItems=${connected.mediaItemCount}",
        )
        reconnectJob?.cancel()
        reconnectJob = null
        // Queued actions run in order before the seek range is computed, so the range reflects the
        // media they set.
        while (pending.isNotEmpty()) {
            pending.removeFirst().invoke(connected)
        }
        computeSeekRange(connected)
        startPositionUpdates()
    }

    /**
     * Opens the qualified-play timing interval unless the play is already reported or an interval
     * is open.
     */
    private fun markPlayingStarted() {
        if (!qualifiedReported && foregroundedAt == null) {
            foregroundedAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Called at first audible. For example, loadStartedAt 1000, readyAt 1600 and now 1900 give
     * total 900, prepare 600 and buffer-to-play 300 ms. Without a READY timestamp the last two are
     * null.
     */
    private fun reportLoadPerf(now: Long) {
        val totalMs = now - loadStartedAt
        val readyAtMs = readyAt
        val prepareMs = if (readyAtMs > 0L) readyAtMs - loadStartedAt else null
        val bufferToPlayMs = if (readyAtMs > 0L) now - readyAtMs else null
        val sourceType = if (cacheHit) "cache_hit" else "remote"
        val networkType = PerfContext.networkType(appContext)
        val attributes = PerfContext.collectDeviceContext(appContext) + mapOf(
            "cache_key" to (cacheKey ?: ""),
            "prepare_ms" to (prepareMs?.toString() ?: ""),
            "buffer_to_play_ms" to (bufferToPlayMs?.toString() ?: ""),
        )
        ReporterHolder.reporter.reportPlaybackStart(
            PlaybackStartContent("music", sourceType, networkType, totalMs, prepareMs, bufferToPlayMs, cacheHit, attributes),
        )
    }

    /**
     * Clears both kinds of seek state, records a pause request so the debouncer publishes paused,
     * and emits not-buffering, not-playing and a localized error.
     */
    private fun failTransientStream(controller: MediaController) {
        pendingSeekMs = null
        seekDeadline = 0L
        streamSeekMs = null
        streamSeekAt = 0L
        streamSeekDeadline = 0L
        debouncer.recordRequest(false)
        scheduleDelayedPublish()
        controller.pause()
        eventFlow.tryEmit(PlayerEvent.Buffering(false))
        eventFlow.tryEmit(PlayerEvent.PlaybackState(false))
        eventFlow.tryEmit(PlayerEvent.Error(appContext.getString(R.string.stream_interrupted)))
    }

    private fun flushListenSegment(reason: String, positionMs: Long = position.value) {
        // No-op when no segment is open. The segment is cleared before the track check, so a blank
        // or missing track id drops it without a report.
        val startMs = segmentStartMs ?: return
        segmentStartMs = null
        segmentStartedAt = null
        val trackId = loadingTrackId?.takeUnless { it.isBlank() } ?: return
        val endMs = positionMs.coerceAtLeast(0L)
        // For example, start 12400 ms and end 12600 ms give 12 s and 13 s. endSec is raised to
        // startSec if the end rounds below the start.
        val startSec = toSeconds(startMs)
        val endSec = toSeconds(endMs).coerceAtLeast(startSec)
        // Duration comes from the player when it is positive and known, then from the track, then
        // 0.
        val durationMs = controller?.duration?.takeIf { it > 0L && it != C.TIME_UNSET }
            ?: currentTrack?.durationMs
            ?: 0L
        val durationSec = toSeconds(durationMs)
        val playlistSource = attribution.getCurrent().source
        val sourceType = attribution.getCurrent().templateId
        val sourceLabel = attribution.getCurrent().sourceModule
        TelemetryHub.track(
            AnalyticsEvents.playerListenSegment(
                trackId,
                startSec,
                endSec,
                durationSec,
                playlistSource,
                sessionId,
                reason,
                LaunchTracker.isForeground,
                sourceType,
                sourceLabel,
            ),
        )
    }

    /**
     * Returns the pending seek target while the seek is in flight. For example, with a pending
     * 60000 and the player at 2000, it returns 60000 until the player is within 1000 ms or the 5 s
     * deadline passes; then the pending state is cleared.
     */
    private fun resolveCurrentPosition(controller: MediaController): Long {
        val raw = controller.currentPosition.coerceAtLeast(0L)
        val pendingMs = pendingSeekMs
        if (pendingMs != null) {
            val settled = abs(raw - pendingMs) <= 1000L
            val expired = SystemClock.elapsedRealtime() >= seekDeadline
            if (!settled && !expired) {
                return pendingMs
            }
            pendingSeekMs = null
            seekDeadline = 0L
        }
        return raw
    }

    /**
     * Runs the action on the main thread at once when connected. Otherwise it detaches a stale
     * controller, queues the action and starts connecting, so no command is lost while
     * disconnected.
     */
    private fun runOnController(action: (MediaController) -> Unit) {
        runOnMain {
            val current = controller
            if (current != null && current.isConnected) {
                action(current)
            } else {
                if (current != null) {
                    current.removeListener(playerListener)
                    controller = null
                }
                pending.addLast(action)
                connectController()
            }
        }
    }

    /**
     * A stream seek has landed once 250 ms have passed, the player is not buffering and it is
     * within 1 s of the target. Either landing or the 5 s deadline clears the state; until then
     * this returns true.
     */
    private fun isStreamSeekPending(controller: MediaController): Boolean {
        val targetMs = streamSeekMs ?: return false
        val currentMs = controller.currentPosition.coerceAtLeast(0L)
        val now = SystemClock.elapsedRealtime()
        val landed = now - streamSeekAt >= 250L &&
            controller.playbackState != Player.STATE_BUFFERING &&
            abs(currentMs - targetMs) <= 1000L
        val expired = now >= streamSeekDeadline
        if (!landed && !expired) {
            return true
        }
        streamSeekMs = null
        streamSeekAt = 0L
        streamSeekDeadline = 0L
        return false
    }

    private fun loadTrackInternal(track: PlaybackTrack, startMs: Long) {
        // Telemetry for the outgoing track is flushed before any per-track field changes, so it
        // still carries the old track id, session and duration.
        flushListenSegment("track_change")
        accumulatePlayTime()
        resetQualifiedState()
        resetTrackState()
        val mediaSource = track.audio
        transientTrack = null
        transitioning.value = false
        loadStartedAt = SystemClock.elapsedRealtime()
        // The outgoing track's progress is stored under its key before cacheKey is replaced.
        cacheKey?.let { rememberBuffered(it, buffered.value) }
        loadingTrackId = track.trackId
        currentTrack = track
        lyrics.setTrackId(track.trackId)
        cacheKey = mediaSource.cacheKey
        streamMode = mediaSource.cachePolicy
        transientStream.value = mediaSource.cachePolicy == CachePolicy.TransientGrowingStream
        scrubRange.value = null
        val persistent = mediaSource.cachePolicy == CachePolicy.Persistent
        // Only persistent sources can be a cache hit; the check asks about the range starting at 0
        // with length 1. A failed cache lookup counts as a miss.
        cacheHit = if (persistent) {
            runCatching {
                MediaCacheProvider.getCache(appContext).isCached(mediaSource.cacheKey, 0L, 1L)
            }.getOrDefault(false)
        } else {
            false
        }
        // Trace id made of elapsed-realtime and the last 8 characters of the track id, so retries
        // of one track get distinct ids.
        playTraceId = "play-" + SystemClock.elapsedRealtime() + "-" + track.trackId.takeLast(8)
        resultReported = false
        // Called after playTraceId and cacheHit are set, because the request report needs both.
        reportPlayRequest()
        fullyCached = if (persistent) {
            runCatching { MediaCacheProvider.isFullyCached(appContext, mediaSource.cacheKey) }.getOrDefault(false)
        } else {
            false
        }
        nextCacheCheckAt = 0L
        // Persistent sources that are not fully cached and have a URL start a permanent cache
        // fill.
        if (persistent && !fullyCached && mediaSource.url.isNotBlank()) {
            audioCache.cacheForever(mediaSource.url, mediaSource.cacheKey)
        }
        firstAudibleReported = false
        playReported = false
        readyReported = false
        readyAt = 0L
        position.value = startMs
        // Starting progress from the cache. For example, duration 200000 with progress 0.25 gives
        // 50000, and the larger of that and the remembered value for the key is used.
        val cachedFraction = if (persistent) audioCache.getProgress(mediaSource.cacheKey) else 0.0f
        val cachedMs = track.durationMs?.takeIf { it > 0L }?.let { (it * cachedFraction).toLong() } ?: 0L
        buffered.value = max(bufferedByKey[mediaSource.cacheKey] ?: 0L, cachedMs)
        pendingSeekMs = null
        seekDeadline = 0L
        streamSeekMs = null
        streamSeekAt = 0L
        streamSeekDeadline = 0L
        Logger.d(
            "HHPlaybackDiag",
            "native_command=load queued track=${track.trackId} startMs=$startMs durationMs=${track.durationMs ?: -1L} " +
                "cachePolicy=${mediaSource.cachePolicy}",
        )
        // Everything above runs on the caller's thread right away. The media change runs only once
        // a connected controller is available.
        runOnController { current ->
            Logger.d(
                "HHPlaybackDiag",
                "native_command=load execute track=${track.trackId} beforeState=${stateName(current.playbackState)} " +
                    "beforePlayWhenReady=${current.playWhenReady}",
            )
            current.setMediaItem(buildMediaItem(track), startMs)
            loadGeneration += 1L
            loadStartPositionMs = startMs
            loadUptimeMs = SystemClock.uptimeMillis()
            // The snapshot is published with ready false because the new item has not been
            // prepared yet.
            updateState(current, startMs, false)
            current.prepare()
            startPositionUpdates()
        }
    }

    /**
     * Reports once per load after 30 s of playing. For example, 20000 accumulated plus 12000 in
     * the open interval is 32000, which qualifies.
     */
    private fun maybeReportQualifiedPlay() {
        if (qualifiedReported) return
        val sinceMs = foregroundedAt?.let { (SystemClock.elapsedRealtime() - it).coerceAtLeast(0L) } ?: 0L
        if (accumulatedPlayMs + sinceMs < 30000L) return
        val trackId = loadingTrackId?.takeUnless { it.isBlank() } ?: return
        // Without a signed-in session the method returns before marking, so the check repeats on
        // later playing ticks.
        val accountId = (AppServices.authRepository.authStateFlow.value as? SessionState.Granted)?.session?.userId?.takeUnless { it.isBlank() } ?: return
        qualifiedReported = true
        val playlistType = resolvePlaylistType()
        scope.launch {
            val accepted = AppServices.playReportRepository().reportPlaySuccess(trackId, playlistType, accountId)
            Logger.d("HHPlaybackDiag", "event=qualified_play track=$trackId source=$playlistType accepted=$accepted")
        }
    }

    /**
     * Caps a segment at 15 s of wall time: it is flushed as "safety_flush" and reopened at the
     * same end position if still published playing.
     */
    private fun refreshListenSegment() {
        val startedAt = segmentStartedAt ?: return
        if (SystemClock.elapsedRealtime() - startedAt < 15000L) return
        val currentMs = position.value
        val startMs = segmentStartMs ?: return
        val endMs = currentMs.coerceAtLeast(startMs)
        flushListenSegment("safety_flush", endMs)
        if (debouncer.resolvePlaying(controller?.playWhenReady == true)) {
            segmentStartMs = endMs
            segmentStartedAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * The custom cache key makes cache lookups use the track's cacheKey; the current lyric line,
     * if any, is shown in place of the artist.
     */
    private fun buildMediaItem(track: PlaybackTrack): MediaItem {
        val mediaSource = track.audio
        val builder = MediaItem.Builder()
            .setMediaId(track.trackId)
            .setUri(mediaSource.url)
            .setCustomCacheKey(mediaSource.cacheKey)
            .setMediaMetadata(buildMetadata(track, lyrics.getLineText(track.trackId)))
        val mimeType = mediaSource.mimeType
        if (mimeType != null) {
            builder.setMimeType(mimeType)
        }
        return builder.build()
    }

    private fun buildMetadata(track: PlaybackTrack, line: String?): MediaMetadata {
        val builder = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(line ?: track.artist)
            .setIsPlayable(true)
            .setMediaType(1)
        val coverUrl = track.coverUrl
        // Tracks without a cover URL get the placeholder artwork bytes so the notification always
        // has an image.
        if (coverUrl != null && coverUrl.isNotBlank()) {
            builder.setArtworkUri(Uri.parse(coverUrl))
        } else {
            builder.setArtworkData(PlaceholderArtwork.getBytes(), 3)
        }
        return builder.build()
    }

    /**
     * Larger of current and reported buffered position, capped at a known positive duration. For
     * example, current 5000, reported 3000 and duration 4000 give 4000.
     */
    private fun computeBufferedPosition(controller: MediaController): Long {
        var bufferedMs = controller.currentPosition.coerceAtLeast(0L)
        val reported = controller.bufferedPosition.takeIf { it != C.TIME_UNSET }
        if (reported != null) {
            bufferedMs = reported.coerceAtLeast(bufferedMs)
        }
        val durationMs = controller.duration
        return if (durationMs != C.TIME_UNSET && durationMs > 0L) bufferedMs.coerceAtMost(durationMs) else bufferedMs
    }

    /**
     * Closes the open play interval into accumulatedPlayMs; no-op when none is open.
     */
    private fun accumulatePlayTime() {
        val since = foregroundedAt ?: return
        foregroundedAt = null
        accumulatedPlayMs += (SystemClock.elapsedRealtime() - since).coerceAtLeast(0L)
    }

    private fun resolveSourceType(): String {
        if (cacheHit) return "cache_hit"
        if (streamMode == CachePolicy.TransientGrowingStream) return "transient_stream"
        return "remote"
    }

    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"
        Player.STATE_BUFFERING -> "BUFFERING"
        Player.STATE_READY -> "READY"
        Player.STATE_ENDED -> "ENDED"
        else -> state.toString()
    }

    /**
     * Returns the buffered progress, which never decreases within a load because it is the max
     * with the previous value. Fully cached with a known duration gives the whole duration;
     * otherwise the larger of the player's buffered position and cache progress times duration.
     */
    private fun updateBuffered(controller: MediaController): Long {
        var durationMs = controller.duration
        val now = SystemClock.elapsedRealtime()
        // Persistent sources not yet known to be fully cached are checked at most once per second.
        if (streamMode == CachePolicy.Persistent && !fullyCached && now >= nextCacheCheckAt) {
            nextCacheCheckAt = now + 1000L
            val key = cacheKey
            if (key != null) {
                val cached = runCatching { MediaCacheProvider.isFullyCached(appContext, key) }.getOrDefault(false)
                if (cached) {
                    fullyCached = true
                    Logger.d("HHPlayer", "current track fully cached key=$key")
                }
            }
        }
        if (!fullyCached || durationMs == C.TIME_UNSET || durationMs <= 0L) {
            val bufferedMs = computeBufferedPosition(controller)
            var cachedMs = 0L
            if (streamMode == CachePolicy.Persistent && durationMs != C.TIME_UNSET && durationMs > 0L) {
                val key = cacheKey
                cachedMs = (durationMs * (if (key != null) audioCache.getProgress(key) else 0.0f)).toLong()
            }
            // For example, player buffered 30000 and cache progress 0.5 of 180000 gives 90000.
            durationMs = max(bufferedMs, cachedMs)
        }
        val maxMs = max(buffered.value, durationMs)
        buffered.value = maxMs
        // Each tick also stores progress per key, so switching back to this track restores it.
        cacheKey?.let { rememberBuffered(it, maxMs) }
        return maxMs
    }

    /**
     * ready defaults to the controller's READY state; loads pass false explicitly.
     */
    private fun updateState(
        controller: MediaController,
        positionMs: Long,
        ready: Boolean = controller.playbackState == Player.STATE_READY,
    ) {
        val target = positionMs.coerceAtLeast(0L)
        position.value = target
        // A blank media id is published as null.
        val mediaId = controller.currentMediaItem?.mediaId?.takeUnless { it.isBlank() }
        playbackInfo.value = NativePlaybackSnapshot(
            mediaId,
            target,
            loadGeneration,
            loadStartPositionMs,
            loadUptimeMs,
            ready,
        )
    }

    private fun publishPlaying(nativePlaying: Boolean): Boolean {
        // The debouncer may override the native value while a recent request is settling; the
        // resolved value is emitted and returned.
        val published = debouncer.resolvePlaying(nativePlaying)
        val trackId = loadingTrackId ?: "none"
        val state = controller?.let { stateName(it.playbackState) } ?: "none"
        Logger.d(
            "HHPlaybackDiag",
            "native_event=transport nativePlaying=$nativePlaying publishedPlaying=$published track=$trackId state=$state",
        )
        eventFlow.tryEmit(PlayerEvent.PlaybackState(published))
        return published
    }

    /**
     * Rebuilds the media item only when the lyric tracker reports a changed line, so the
     * notification shows the current sentence. Replacement failures are swallowed.
     */
    private fun updateLyricMetadata(controller: MediaController, positionMs: Long) {
        val track = currentTrack ?: return
        val update = lyrics.update(loadingTrackId, positionMs)
        if (!update.changed) return
        val item = controller.currentMediaItem ?: return
        val updated = item.buildUpon().setMediaMetadata(buildMetadata(track, update.subtitle)).build()
        runCatching {
            controller.replaceMediaItem(controller.currentMediaItemIndex.coerceAtLeast(0), updated)
        }
    }

    /**
     * Also stores the result in scrubRange, so each call updates the UI range. A player buffered
     * position below the current one is raised to it.
     */
    private fun computeSeekRange(controller: MediaController): LongRange? {
        val durationMs = controller.duration.takeIf { it != C.TIME_UNSET }
        val currentMs = controller.currentPosition.coerceAtLeast(0L)
        val bufferedMs = controller.bufferedPosition.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(currentMs) ?: currentMs
        val range = CachePolicyResolver.cacheRange(
            streamMode,
            controller.isPlaying,
            controller.isLoading,
            controller.isCommandAvailable(5),
            isStreamSeekPending(controller),
            durationMs,
            currentMs,
            bufferedMs,
            250L,
        )
        scrubRange.value = range
        return range
    }

    private fun rememberBuffered(key: String, bufferedMs: Long) {
        // Keeps the largest value seen for the key; negative input counts as 0.
        bufferedByKey[key] = max(bufferedByKey[key] ?: 0L, bufferedMs.coerceAtLeast(0L))
        // Keep only the most recent entries.
        while (bufferedByKey.size > 128) {
            bufferedByKey.remove(bufferedByKey.entries.first().key)
        }
    }

    /**
     * Runs once per load, on the first playing callback.
     */
    private fun reportFirstAudible() {
        if (firstAudibleReported) return
        firstAudibleReported = true
        val now = SystemClock.elapsedRealtime()
        val latencyMs = now - loadStartedAt
        val cache = if (cacheHit) "hit" else "miss"
        Logger.d("HHPlayer", "audio_first_audible ms=$latencyMs cache=$cache key=$cacheKey")
        val tracker = Analytics.tracker()
        tracker.event(
            "audio_first_audible",
            "player",
            mapOf("ms" to latencyMs.toString(), "cache" to cache),
        )
        val endedAtMs = endedAt
        if (endedAtMs > 0L) {
            endedAt = 0L
            val gapMs = now - endedAtMs
            // The track gap is reported only when the previous track ended under 30 s ago; endedAt
            // is cleared either way.
            if (gapMs < 30000L) {
                Logger.d("HHPlayer", "audio_track_gap ms=$gapMs nextCache=$cache")
                tracker.event(
                    "audio_track_gap",
                    "player",
                    mapOf("ms" to gapMs.toString(), "nextCache" to cache),
                )
            }
        }
        // Perf, then success result, then play start; the result and start each run at most once
        // per load.
        reportLoadPerf(now)
        reportPlaySuccess(latencyMs)
        reportPlayStart()
    }

    private fun reportLoadFailure(errorCodeName: String) {
        // Shares resultReported with reportPlaySuccess, so each load reports either success or
        // failure, never both.
        if (resultReported) return
        resultReported = true
        val latencyMs = (SystemClock.elapsedRealtime() - loadStartedAt).coerceAtLeast(0L)
        // For example, code name "ERROR_CODE_TIMEOUT" becomes category
        // "player_error_code_timeout".
        reportPlayResult("failed", latencyMs, "player_" + errorCodeName.lowercase(Locale.ROOT), LogLevel2.Warn)
    }

    /**
     * Sent once per load from loadTrackInternal; does nothing without a trace id.
     */
    private fun reportPlayRequest() {
        val traceId = playTraceId ?: return
        val sourceType = resolveSourceType()
        TelemetryHub.track(
            BusinessTelemetryEvent(
                "music_play_request",
                EventType.Click,
                mapOf("c1" to sourceType, "c2" to "music", "c3" to if (cacheHit) "1" else "0"),
                mapOf("trace_id" to traceId),
            ),
        )
        TelemetryHub.recordEntry(
            DiagnosticLogEntry(
                LogLevel2.Info,
                "HHPlaybackDiag",
                "music_playback",
                "load",
                "started",
                traceId,
                mapOf(
                    "track_id" to (loadingTrackId ?: ""),
                    "source_type" to sourceType,
                    "cache_hit" to if (cacheHit) "1" else "0",
                ),
            ),
        )
    }

    /**
     * Sends the business event and the diagnostic entry under the same trace id; latency below 0
     * is reported as 0.
     */
    private fun reportPlayResult(status: String, latencyMs: Long, errorCategory: String, level: LogLevel2) {
        val traceId = playTraceId ?: return
        val sourceType = resolveSourceType()
        TelemetryHub.track(
            BusinessTelemetryEvent(
                "music_play_result",
                EventType.System,
                mapOf(
                    "c1" to status,
                    "c2" to sourceType,
                    "c3" to if (cacheHit) "1" else "0",
                    "c4" to latencyMs.coerceAtLeast(0L).toString(),
                    "c5" to errorCategory,
                ),
                mapOf("trace_id" to traceId),
            ),
        )
        TelemetryHub.recordEntry(
            DiagnosticLogEntry(
                level,
                "HHPlaybackDiag",
                "music_playback",
                "first_audible",
                status,
                traceId,
                mapOf(
                    "track_id" to (loadingTrackId ?: ""),
                    "source_type" to sourceType,
                    "cache_hit" to if (cacheHit) "1" else "0",
                    "latency_ms" to latencyMs.coerceAtLeast(0L).toString(),
                    "error_category" to errorCategory,
                ),
            ),
        )
    }

    private fun reportPlaySuccess(latencyMs: Long) {
        if (resultReported) return
        resultReported = true
        reportPlayResult("success", latencyMs, "none", LogLevel2.Info)
    }

    /**
     * Sent on every play() call, including repeats. playStartSec is captured from the current
     * position only until the play start is reported.
     */
    private fun reportPlayClick() {
        val trackId = loadingTrackId?.takeUnless { it.isBlank() } ?: return
        if (!playReported) {
            playStartSec = toSeconds(position.value)
        }
        val sourceId = attribution.getCurrent().refId
        val playlistSource = attribution.getCurrent().source
        val sourceType = attribution.getCurrent().templateId
        val sourceLabel = attribution.getCurrent().sourceModule
        TelemetryHub.track(
            AnalyticsEvents.playerPlayAttempt(
                trackId,
                source,
                sourceId,
                playlistSource,
                sessionId,
                toSeconds(position.value),
                sourceType,
                sourceLabel,
            ),
        )
    }

    /**
     * Once per load, after first audible; playCount advances before it is sent.
     */
    private fun reportPlayStart() {
        if (playReported) return
        val trackId = loadingTrackId?.takeUnless { it.isBlank() } ?: return
        playReported = true
        playCount++
        val sourceId = attribution.getCurrent().refId
        val playlistSource = attribution.getCurrent().source
        val sourceType = attribution.getCurrent().templateId
        val sourceLabel = attribution.getCurrent().sourceModule
        TelemetryHub.track(
            AnalyticsEvents.playerPlayStart(
                trackId,
                sourceId,
                playlistSource,
                sessionId,
                playCount,
                playStartSec,
                LaunchTracker.isForeground,
                sourceType,
                sourceLabel,
            ),
        )
    }

    private fun reportPlaybackError(error: PlaybackException) {
        val trackId = loadingTrackId?.takeUnless { it.isBlank() } ?: return
        val networkError = setOf(2001, 2002, 2004).contains(error.errorCode)
        // Stage is "prepare" until first audible has been reported for this load.
        val stage = if (firstAudibleReported) "playback" else "prepare"
        val errorCodeName = error.errorCodeName
        val playlistSource = attribution.getCurrent().source
        val sourceType = attribution.getCurrent().templateId
        val sourceLabel = attribution.getCurrent().sourceModule
        TelemetryHub.track(
            AnalyticsEvents.playerPlayError(
                trackId,
                stage,
                errorCodeName,
                playlistSource,
                sessionId,
                networkError,
                toSeconds(buffered.value),
                sourceType,
                sourceLabel,
            ),
        )
    }

    private fun resetQualifiedState() {
        qualifiedReported = false
        accumulatedPlayMs = 0L
        foregroundedAt = null
    }

    /**
     * Each load gets a fresh session id and commits the pending attribution, so reports after the
     * load use the new source.
     */
    private fun resetTrackState() {
        lastSeek = null
        sessionId = UUID.randomUUID().toString()
        playStartSec = 0L
        attribution.commit()
    }

    // Milliseconds to whole seconds, rounded half up.
    private fun toSeconds(ms: Long): Long = (ms.coerceAtLeast(0L) + 500L) / 1000L

    /**
     * Runs inline on the main thread; from any other thread it is posted to the main looper, so it
     * runs later.
     */
    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
            return
        }
        mainHandler.post { action() }
    }

    /**
     * One retry at a time after 500 ms; skipped when released or a connection is already in
     * flight.
     */
    private fun scheduleReconnect() {
        if (released || controllerFuture != null) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            delay(500L)
            reconnectJob = null
            connectController()
        }
    }

    private fun scheduleDelayedPublish() {
        // Re-publishes the playing state after the debouncer's two windows, so the final published
        // state matches the native one.
        mainHandler.postDelayed({ controller?.let { publishPlaying(it.playWhenReady) } }, 450L)
        mainHandler.postDelayed({ controller?.let { publishPlaying(it.playWhenReady) } }, 2000L)
    }

    // Replaces a growing stream with its final track at the given position.
    private fun swapToFinalTrack(controller: MediaController, positionMs: Long, play: Boolean): Boolean {
        // Returns false, changing nothing, unless a final track is registered for the loading
        // track id.
        val finalTrack = transientTrack ?: return false
        if (finalTrack.trackId != loadingTrackId) return false
        transientTrack = null
        transitioning.value = false
        val mediaSource = finalTrack.audio
        cacheKey?.let { rememberBuffered(it, buffered.value) }
        loadStartedAt = SystemClock.elapsedRealtime()
        loadingTrackId = finalTrack.trackId
        currentTrack = finalTrack
        cacheKey = mediaSource.cacheKey
        // The final source is always treated as persistent, so cache checks, caching and normal
        // seek handling apply from here on.
        streamMode = CachePolicy.Persistent
        transientStream.value = false
        scrubRange.value = null
        cacheHit = runCatching {
            MediaCacheProvider.getCache(appContext).isCached(mediaSource.cacheKey, 0L, 1L)
        }.getOrDefault(false)
        fullyCached = runCatching {
            MediaCacheProvider.isFullyCached(appContext, mediaSource.cacheKey)
        }.getOrDefault(false)
        nextCacheCheckAt = 0L
        if (!fullyCached && mediaSource.url.isNotBlank()) {
            audioCache.cacheForever(mediaSource.url, mediaSource.cacheKey)
        }
        // When not playing, first audible is marked as done so no latency is reported. The result
        // report is still guarded by resultReported from the original load.
        firstAudibleReported = !play
        readyReported = false
        readyAt = 0L
        pendingSeekMs = null
        seekDeadline = 0L
        streamSeekMs = null
        streamSeekAt = 0L
        streamSeekDeadline = 0L
        val target = positionMs.coerceAtLeast(0L)
        // Progress starts at the larger of the swap position and the remembered value for the new
        // key.
        buffered.value = max(target, bufferedByKey[mediaSource.cacheKey] ?: 0L)
        controller.setMediaItem(buildMediaItem(finalTrack), target)
        updateState(controller, target)
        controller.prepare()
        if (play) {
            controller.play()
        }
        startPositionUpdates()
        return true
    }

    suspend fun cancelPendingCacheFills() {
        // Suspends until the preload manager's cache jobs complete.
        audioCache.joinJobs()
    }

    fun connect() {
        // Callable from any thread; the connection starts on the main thread.
        runOnMain { connectController() }
    }

    fun setTimeline(trackId: String, timeline: List<TimedLyricSentence>) {
        runOnMain {
            // Timelines for a track that is no longer loading are ignored.
            if (loadingTrackId != trackId) return@runOnMain
            lyrics.setTimeline(trackId, timeline)
            controller?.let { updateLyricMetadata(it, resolveCurrentPosition(it)) }
        }
    }

    fun currentCacheKey(): String? = cacheKey

    /**
     * Records the request with the debouncer before the command runs, so the published state flips
     * to playing right away.
     */
    override fun play() {
        reportPlayClick()
        Logger.e(
            "HHPlaybackDiag",
            "native_command=play queued track=${loadingTrackId ?: "none"} connected=${controller?.isConnected == true}",
        )
        debouncer.recordRequest(true)
        scheduleDelayedPublish()
        runOnController { current ->
            Logger.e(
                "HHPlaybackDiag",
                "native_command=play execute track=${loadingTrackId ?: "none"} state=${stateName(current.playbackState)} " +
                    "playWhenReady=${current.playWhenReady}",
            )
            // A registered final track is swapped in and started; otherwise the current item just
            // resumes.
            if (!swapToFinalTrack(current, current.currentPosition.coerceAtLeast(0L), true)) {
                current.play()
            }
        }
    }

    /**
     * Acts only when the given track is the loaded growing stream; every other call is ignored.
     */
    override fun releaseTrack(trackId: String) {
        runOnMain {
            if (loadingTrackId != trackId || streamMode != CachePolicy.TransientGrowingStream) return@runOnMain
            flushListenSegment("unload")
            accumulatePlayTime()
            resetQualifiedState()
            transientTrack = null
            transitioning.value = false
            loadingTrackId = null
            currentTrack = null
            playbackInfo.value = NativePlaybackSnapshot()
            lyrics.reset()
            cacheKey = null
            streamMode = CachePolicy.Persistent
            transientStream.value = false
            scrubRange.value = null
            fullyCached = false
            position.value = 0L
            playbackInfo.value = NativePlaybackSnapshot()
            buffered.value = 0L
            pendingSeekMs = null
            seekDeadline = 0L
            streamSeekMs = null
            streamSeekAt = 0L
            streamSeekDeadline = 0L
            // The controller is stopped and cleared once connected; the snapshot is reset again
            // after clearing.
            runOnController { current ->
                current.stop()
                current.clearMediaItems()
                playbackInfo.value = NativePlaybackSnapshot()
            }
        }
    }

    /**
     * Pauses, with the same request recording and delayed re-publish as play.
     */
    override fun reset() {
        flushListenSegment("pause")
        Logger.d(
            "HHPlaybackDiag",
            "native_command=pause queued track=${loadingTrackId ?: "none"} connected=${controller?.isConnected == true}",
        )
        debouncer.recordRequest(false)
        scheduleDelayedPublish()
        runOnController { current ->
            Logger.d(
                "HHPlaybackDiag",
                "native_command=pause execute track=${loadingTrackId ?: "none"} state=${stateName(current.playbackState)} " +
                    "playWhenReady=${current.playWhenReady}",
            )
            current.pause()
        }
    }

    /**
     * Growing streams load at 0 and then go through seekTo, so CachePolicyResolver decides whether the
     * start is reachable. Other tracks are clamped into [0, duration] when the duration is
     * positive. For example, 250000 with a duration of 200000 becomes 200000.
     */
    override fun loadTrackAt(track: PlaybackTrack, startMs: Long) {
        // prefetch loads at 0 and seekTo then moves to the start. Both go through runOnController,
        // so the seek runs after the queued load.
        if (track.audio.cachePolicy == CachePolicy.TransientGrowingStream) {
            prefetch(track)
            seekTo(startMs)
            return
        }
        val durationMs = track.durationMs?.takeIf { it > 0L }
        val start = if (durationMs != null) {
            startMs.coerceIn(0L, durationMs)
        } else {
            startMs.coerceAtLeast(0L)
        }
        loadTrackInternal(track, start)
    }

    /**
     * Only on the main thread does this consult the controller; resolveCurrentPosition may clear
     * pending seek state. Other threads get the last published position.
     */
    override val cachedBytes: Long get() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            val current = controller
            if (current != null) {
                return resolveCurrentPosition(current)
            }
            return position.value
        }
        return position.value
    }

    override fun prefetch(track: PlaybackTrack) {
        // Loads the track immediately at position 0 as the current item.
        loadTrackInternal(track, 0L)
    }

    override fun seekTo(positionMs: Long) {
        // lastSeek is cleared so the seek discontinuity from this call is never deduplicated and
        // can reopen a segment at the new position.
        lastSeek = null
        flushListenSegment("seek")
        val target = positionMs.coerceAtLeast(0L)
        runOnController { current ->
            val range = computeSeekRange(current)
            // CachePolicyResolver decides from the current range whether to drop the seek, seek
            // within the source, or swap to the final track at the given position.
            when (val decision = CachePolicyResolver.decide(streamMode, target, range, transientTrack != null)) {
                CacheDecision.NoCache -> Unit
                is CacheDecision.CachedPosition -> seekWithin(current, decision.position)
                is CacheDecision.DeferredPosition -> swapToFinalTrack(current, decision.position, current.playWhenReady)
            }
        }
    }

    /**
     * Registers the final track for the loaded growing stream and updates the notification
     * metadata at once.
     */
    override fun cancelPrefetch(track: PlaybackTrack) {
        runOnMain {
            if (loadingTrackId != track.trackId || streamMode != CachePolicy.TransientGrowingStream) return@runOnMain
            transientTrack = track
            currentTrack = track
            transitioning.value = true
            runOnController { current ->
                if (loadingTrackId != track.trackId || transientTrack?.trackId != track.trackId) return@runOnController
                val item = current.currentMediaItem
                if (item != null) {
                    val updated = item.buildUpon()
                        .setMediaMetadata(buildMetadata(track, lyrics.getLineText(track.trackId)))
                        .build()
                    runCatching {
                        current.replaceMediaItem(current.currentMediaItemIndex.coerceAtLeast(0), updated)
                    }
                }
                // Paused or ended streams swap right away; while playing, the swap waits for the
                // end, an error, play or a seek decision.
                if (!current.playWhenReady || current.playbackState == Player.STATE_ENDED) {
                    swapToFinalTrack(current, current.currentPosition.coerceAtLeast(0L), current.playWhenReady)
                }
            }
        }
    }

    override fun startCaching(url: String, cacheKey: String, key: String?, durationMs: Long) {
        // Starts a cache fill with a duration-based lifetime; key is not used.
        audioCache.cacheWithTtl(url, cacheKey, durationMs)
    }

    override fun notifyEvent(source: String, sourceId: String?, trigger: String) {
        attribution.update(source, sourceId)
        // Any trigger other than "auto" or "user" is stored as "user".
        this.source = if (trigger == "auto" || trigger == "user") trigger else "user"
    }

    override fun flush() {
        // Closes the open segment, and reopens one only if the controller is playing, so reports
        // stay current without ending playback.
        runOnMain {
            flushListenSegment("safety_flush")
            if (controller?.isPlaying == true) {
                beginListenSegment()
            }
        }
    }
}
