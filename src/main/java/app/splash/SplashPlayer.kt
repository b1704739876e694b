/*
 * Runs the launch splash: it shows a muted intro video, a static image, or a wait for session
 * state, then ends the LaunchSession when the video ends or fades, the static image's time runs
 * out, or a timeout fires. Hosting screens report lifecycle and surface or image ownership with
 * owner tokens, and calls from any other owner are ignored. A 16 ms loop started in onResume reads
 * two ElapsedTimeTracker timers and writes opacity, video position and flags into stateFlow for
 * the UI. complete() finishes the session, then markFinished cancels the scope, clears every owner
 * and releases the player, so later calls have no effect.
 */
package app.splash

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import app.deeplink.Market
import app.devicephone.BackgroundMode
import app.devicephone.LaunchCompletion
import app.devicephone.LaunchSession
import app.devicephone.PlaybackStopReason
import app.devicephone.SessionState
import app.log.AppLogger
import app.resources.RawResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * アプリ起動時だけ表示するスプラッシュのライフサイクルを制御する。
 */
class SplashPlayer(
    context: Context,
    private val session: LaunchSession,
    private val sessionState: StateFlow<SessionState>,
    private val resourceId: Int = RawResources.introVideo,
    private val finishOnVideoEnd: Boolean = false
) {
    /**
     * The player and the resource URI are built from the application context, not from the context
     * passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Coroutines run on the main thread, where the player is used, and one failed child does not
     * cancel the others; once markFinished cancels this scope, later launches never run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var startJob: Job? = null
    private var resumeJob: Job? = null
    /**
     * Counts time since the last mode change or restart; it drives the watchdog, the session
     * timeout, the fallback deadline and the video fade.
     */
    private val videoTimer = ElapsedTimeTracker()
    /**
     * Counts how long the static image has been shown while its frame owner is also the active
     * owner.
     */
    private val staticTimer = ElapsedTimeTracker()
    /**
     * The videoTimer value at which a static fallback finishes with MEDIA_FAILED; it stays null
     * while the video works.
     */
    private var fallbackDeadline: Long? = null

    private var exoPlayer: ExoPlayer? = null
    /**
     * Set by onResume and cleared by onPause; the progress loop runs only while it is non-null.
     */
    private var activeOwner: Any? = null
    /**
     * The last owner that resumed, used to notice a resume from a different owner.
     */
    private var resumeOwner: Any? = null
    private var surfaceOwner: Any? = null
    /**
     * Supplied with the surface by attachVideoSurface and dropped on detach, so the last frame can
     * only be captured while a surface is attached.
     */
    private var frameCapture: (() -> Bitmap?)? = null
    private var frameOwner: Any? = null
    /**
     * Makes consumeCompletion hand out the session's completion at most once.
     */
    private var completionConsumed = false
    private var staticFrameReady = false
    private var surfaceReady = false
    private var fadeStarted = false
    private var finished = false

    private val state = MutableStateFlow(LaunchSplashState())

    val stateFlow: StateFlow<LaunchSplashState> = state.asStateFlow()

    fun getMarket(): Market = session.market

    fun getPlayer(): ExoPlayer? = exoPlayer

    private val playerListener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // First frames that arrive after finishing or after switching to the static fallback
            // are ignored.
            if (!finished && !session.isFinished && !state.value.isStaticFallback) {
                AppLogger.d("LaunchSplash", "stage=video_first_frame")
                state.update { it.copy(hasVideoFrame = true) }
                startVideoIfReady()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            AppLogger.e("LaunchSplash", "stage=video_error code=${error.errorCodeName}")
            showStaticFallback()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (
                !finished &&
                playbackState == Player.STATE_ENDED &&
                !session.isFinished &&
                !state.value.isStaticFallback &&
                !state.value.isVideoFadingOut
            ) {
                if (finishOnVideoEnd) {
                    complete(PlaybackStopReason.VIDEO_ENDED)
                    return
                }
                // The frame and position are read before releasePlayer, while the player and
                // hasVideoFrame still exist.
                val lastFrame = captureFrame()
                val position = exoPlayer?.currentPosition ?: state.value.videoPositionMillis
                state.update {
                    it.copy(
                        isVideoFadingOut = true,
                        videoPositionMillis = position,
                        retainedVideoFrame = lastFrame
                    )
                }
                // videoTimer restarts here, so until startFade is called it measures the watchdog
                // from the end of the video.
                releasePlayer()
                videoTimer.restart(SystemClock.uptimeMillis())
            }
        }
    }

    /**
     * 最初のフレーム描画・表示面の準備・画面の所有者がすべて揃ったときだけ動画再生を開始する。
     */
    private fun startVideoIfReady() {
        // Playback starts only when all six conditions hold, so the caller order of resume,
        // surface attach, surface ready and first frame does not matter.
        if (
            !session.isFinished &&
            !state.value.isVideoFadingOut &&
            activeOwner != null &&
            surfaceOwner != null &&
            surfaceReady &&
            state.value.hasVideoFrame
        ) {
            // A failure to play switches to the static image instead of throwing to the caller.
            runCatching {
                exoPlayer?.play()
            }.onFailure { throwable ->
                AppLogger.e("LaunchSplash", "stage=video_play_failed type=${throwable.javaClass.simpleName}")
                showStaticFallback()
            }
        }
    }

    /**
     * A failure to allocate memory ends the splash with MEDIA_FAILED, while any other Exception or
     * LinkageError falls back to the static image. OutOfMemoryError and LinkageError are Errors,
     * not Exceptions, so each needs its own catch.
     */
    private fun preparePlayer() {
        try {
            val player = ExoPlayer.Builder(appContext)
                .setRenderersFactory(DefaultRenderersFactory(appContext).setEnableDecoderFallback(true))
                .setAudioAttributes(AudioAttributes.DEFAULT, false)
                .setHandleAudioBecomingNoisy(false)
                .build()
            exoPlayer = player
            player.addListener(playerListener)
            // スプラッシュは無音で再生する。
            player.volume = 0f
            player.repeatMode = Player.REPEAT_MODE_OFF
            // Disabling the audio track type keeps audio tracks from being selected at all, on top
            // of the zero volume.
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            // The video is read from the app's raw resource through an android.resource URI built
            // from the package name and resourceId.
            player.setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://${appContext.packageName}/$resourceId")))
            // The player is prepared but paused; only startVideoIfReady starts playback.
            player.playWhenReady = false
            player.prepare()
        } catch (requestFailure: OutOfMemoryError) {
            AppLogger.e("LaunchSplash", "stage=video_allocation_failed")
            complete(PlaybackStopReason.MEDIA_FAILED)
        } catch (requestFailure: Exception) {
            AppLogger.e("LaunchSplash", "stage=video_prepare_failed type=${requestFailure.javaClass.simpleName}")
            showStaticFallback()
        } catch (requestFailure: LinkageError) {
            AppLogger.e("LaunchSplash", "stage=video_decoder_unavailable type=${requestFailure.javaClass.simpleName}")
            showStaticFallback()
        }
    }

    /**
     * The field is cleared before release, so repeated calls are no-ops, and a release failure is
     * only logged.
     */
    private fun releasePlayer() {
        val player = exoPlayer ?: return
        exoPlayer = null
        runCatching {
            player.removeListener(playerListener)
            player.release()
        }.onFailure { throwable ->
            AppLogger.e("LaunchSplash", "stage=video_release_failed type=${throwable.javaClass.simpleName}")
        }
    }

    /**
     * Runs once, guarded by finished. Clearing the owners makes later UI callbacks fail their
     * owner checks.
     */
    private fun markFinished() {
        if (finished) return
        finished = true
        resumeJob?.cancel()
        resumeJob = null
        startJob?.cancel()
        startJob = null
        scope.cancel()
        videoTimer.setRunning(false, SystemClock.uptimeMillis())
        staticTimer.setRunning(false, SystemClock.uptimeMillis())
        activeOwner = null
        resumeOwner = null
        surfaceOwner = null
        frameCapture = null
        frameOwner = null
        releasePlayer()
    }

    /**
     * Nothing happens when session.begin refuses the current state. After begin, state changes are
     * collected, and the mode is reapplied only when session.resolve returns a different mode.
     */
    fun start() {
        AppLogger.trace("LaunchSplash", "start completed=${session.isFinished}")
        if (finished) return
        if (!session.begin(sessionState.value)) return
        applyMode(session.mode)
        // applyMode can already end the session, for example when the player cannot be allocated,
        // so this is checked again before collecting.
        if (finished || session.isFinished) return
        startJob = scope.launch {
            sessionState.collect { value ->
                if (!session.isFinished) {
                    val current = session.mode
                    val next = session.resolve(value)
                    if (current != next) {
                        applyMode(next)
                    }
                }
            }
        }
    }

    /**
     * Each mode gets a fresh videoTimer, so the 2 s session timeout or the 8 s watchdog counts
     * from when that mode started.
     */
    private fun applyMode(mode: BackgroundMode) {
        AppLogger.d("LaunchSplash", "stage=mode mode=$mode market=${getMarket()}")
        videoTimer.restart(SystemClock.uptimeMillis())
        state.update { it.copy(mode = mode) }
        if (mode == BackgroundMode.INTRO_VIDEO) {
            preparePlayer()
        }
    }

    /**
     * Does nothing when session.finish returns null. With finishOnVideoEnd, any reason except
     * OWNER_DISPOSED keeps the last frame at full opacity until onConsentGranted.
     */
    private fun complete(reason: PlaybackStopReason) {
        val completion = session.finish(sessionState.value, reason) ?: return
        AppLogger.d("LaunchSplash", "stage=complete reason=$reason destination=${completion.destination}")
        val keepBlackFrame = finishOnVideoEnd && reason != PlaybackStopReason.OWNER_DISPOSED
        // The frame is captured before markFinished clears frameCapture and releases the player.
        val retainedVideoFrame = if (keepBlackFrame) captureFrame() else null
        markFinished()
        state.update {
            it.copy(
                isFinished = true,
                isVideoFadingOut = false,
                opacity = if (keepBlackFrame) 1f else 0f,
                retainedVideoFrame = retainedVideoFrame
            )
        }
    }

    /**
     * Returns null when no video frame has rendered, when no capture callback is attached, or when
     * the callback throws.
     */
    private fun captureFrame(): Bitmap? {
        if (!state.value.hasVideoFrame) return null
        return try {
            frameCapture?.invoke()
        } catch (_: OutOfMemoryError) {
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Has no effect once the session is finished, when the fallback is already shown, or during
     * the fade-out.
     */
    private fun showStaticFallback() {
        if (
            session.isFinished ||
            state.value.isStaticFallback ||
            state.value.isVideoFadingOut
        ) {
            return
        }
        AppLogger.e("LaunchSplash", "stage=static_fallback")
        releasePlayer()
        // Gives the static image 1.5 s more from now, capped at the 8 s watchdog; for example, a
        // failure at 3000 ms gives 4500, and a failure at 7000 ms gives 8000.
        fallbackDeadline = (videoTimer.elapsedSince(SystemClock.uptimeMillis()) + 1_500L)
            .coerceAtMost(8_000L)
        state.update { it.copy(hasVideoFrame = false, isStaticFallback = true) }
    }

    /**
     * Only the current surface owner can mark the surface ready.
     */
    fun onSurfaceReady(owner: Any) {
        if (!finished && surfaceOwner == owner && !session.isFinished) {
            surfaceReady = true
            startVideoIfReady()
        }
    }

    /**
     * Allowed once, and only after the video has ended. Restarting videoTimer makes the loop fade
     * opacity from 1 to 0 over VIDEO_FADE_MILLIS.
     */
    fun startFade() {
        if (finished || !state.value.isVideoFadingOut || fadeStarted) return
        AppLogger.d(
            "LaunchSplash",
            "stage=video_fade_start duration_ms=1000"
        )
        fadeStarted = true
        videoTimer.restart(SystemClock.uptimeMillis())
    }

    /**
     * Counts only in STATIC_IMAGE mode and for the owner registered by onStaticOwnerReady.
     */
    fun markStaticFrameAttached(owner: Any) {
        if (
            !finished &&
            frameOwner == owner &&
            !session.isFinished &&
            session.mode == BackgroundMode.STATIC_IMAGE
        ) {
            staticFrameReady = true
            onStaticFrameTick()
        }
    }

    /**
     * updateTimers stops the static timer and clears readiness, so the next frame owner starts
     * over.
     */
    fun clearFrameOwner(owner: Any) {
        if (frameOwner != owner || session.isFinished) return
        frameOwner = null
        updateTimers()
    }

    /**
     * Repeating an attach for the same owner is ignored. A new owner resets surfaceReady and
     * hasVideoFrame, so playback waits for onSurfaceReady and a fresh first frame.
     */
    fun attachVideoSurface(owner: Any, captureFrame: () -> Bitmap?) {
        if (finished || surfaceOwner == owner || session.isFinished) return
        AppLogger.trace("LaunchSplash", "attachVideoSurface")
        surfaceOwner = owner
        frameCapture = captureFrame
        surfaceReady = false
        state.update { it.copy(hasVideoFrame = false) }
        runCatching {
            // 張り替え直後は再生を止め、表示面の準備完了通知を受けてから再生する。
            exoPlayer?.pause()
        }.onFailure { throwable ->
            AppLogger.e("LaunchSplash", "stage=video_surface_failed type=${throwable.javaClass.simpleName}")
            showStaticFallback()
        }
    }

    /**
     * Only the current surface owner can detach; a stale owner's call is ignored.
     */
    fun detachVideoSurface(owner: Any) {
        if (surfaceOwner != owner) return
        AppLogger.trace("LaunchSplash", "detachVideoSurface")
        surfaceOwner = null
        frameCapture = null
        surfaceReady = false
        state.update { it.copy(hasVideoFrame = false) }
        runCatching {
            exoPlayer?.pause()
        }.onFailure { throwable ->
            AppLogger.e("LaunchSplash", "stage=video_surface_detach_failed type=${throwable.javaClass.simpleName}")
            showStaticFallback()
        }
    }

    /**
     * updateTimers clears staticFrameReady, so markStaticFrameAttached must follow before the
     * static timer runs.
     */
    fun onStaticOwnerReady(owner: Any) {
        if (!finished && frameOwner != owner && !session.isFinished) {
            frameOwner = owner
            updateTimers()
        }
    }

    /**
     * Makes the owner active, picks which timer runs, tries to start playback, and starts the
     * progress loop if none is running.
     */
    fun onResume(owner: Any) {
        AppLogger.trace("LaunchSplash", "resume completed=${session.isFinished}")
        if (finished || session.isFinished) return
        val previousOwner = resumeOwner
        if (
            previousOwner != null &&
            previousOwner !== owner &&
            session.mode == BackgroundMode.STATIC_IMAGE &&
            frameOwner !== owner
        ) {
            // 別の所有者から戻った場合は静止画の計測をやり直す。
            updateTimers()
            frameOwner = null
        }
        resumeOwner = owner
        activeOwner = owner
        val now = SystemClock.uptimeMillis()
        // videoTimer keeps running unless this owner already shows the static image, in which case
        // staticTimer counts instead.
        videoTimer.setRunning(
            !(session.mode == BackgroundMode.STATIC_IMAGE && staticFrameReady && frameOwner === owner),
            now
        )
        onStaticFrameTick()
        // onStaticFrameTick can end the session through the watchdog.
        if (session.isFinished) return
        startVideoIfReady()
        if (resumeJob?.isActive == true) return
        // The loop ticks about every 16 ms and stops on finish or when onPause clears activeOwner.
        resumeJob = scope.launch {
            while (!session.isFinished && activeOwner != null) {
                updateSplashProgress()
                delay(16L)
            }
        }
    }

    fun detach(owner: Any, isChangingConfigurations: Boolean) {
        AppLogger.trace("LaunchSplash", "detach finishing=$isChangingConfigurations")
        // Read before onPause clears activeOwner. It is true when no owner is active or this owner
        // is the active one.
        val currentOwner = activeOwner == null || activeOwner === owner
        onPause(owner)
        // The splash is completed with OWNER_DISPOSED only when the flag is true and this owner
        // was current.
        if (isChangingConfigurations && currentOwner) complete(PlaybackStopReason.OWNER_DISPOSED)
    }

    fun consumeCompletion(): LaunchCompletion? {
        AppLogger.trace("LaunchSplash", "consumeCompletion consumed=$completionConsumed")
        val completion = session.completion
        if (completion == null || completionConsumed) return null
        completionConsumed = true
        return completion
    }

    /**
     * Consent was given over the finished splash. The last frame, kept at full opacity behind the
     * consent dialog (finishOnVideoEnd), is let go so the app shows.
     */
    fun onConsentGranted() {
        AppLogger.d("LaunchSplash", "stage=consent_granted")
        state.update { it.copy(opacity = 0f, retainedVideoFrame = null) }
    }

    /**
     * complete may return early when session.finish yields null, so markFinished and the final
     * state are applied anyway. The state update also drops any frame that keepBlackFrame
     * retained.
     */
    fun close() {
        AppLogger.trace("LaunchSplash", "close completed=${session.isFinished}")
        complete(PlaybackStopReason.OWNER_DISPOSED)
        markFinished()
        state.update { it.copy(isFinished = true, opacity = 0f, retainedVideoFrame = null) }
    }

    /**
     * While fading out, only the watchdog applies until startFade, then opacity falls linearly;
     * for example, 250 ms into the fade gives 0.75, and 1000 ms completes. Otherwise the current
     * mode picks the checks.
     */
    private fun updateSplashProgress() {
        val now = SystemClock.uptimeMillis()
        val videoElapsed = videoTimer.elapsedSince(now)
        if (state.value.isVideoFadingOut) {
            if (!fadeStarted) {
                if (videoElapsed >= WATCHDOG_MILLIS) {
                    complete(PlaybackStopReason.WATCHDOG_EXPIRED)
                }
                return
            }
            val fadeProgress = videoElapsed.toFloat() / VIDEO_FADE_MILLIS
            state.update { it.copy(opacity = (1f - fadeProgress).coerceIn(0f, 1f)) }
            if (videoElapsed >= VIDEO_FADE_MILLIS) {
                complete(PlaybackStopReason.VIDEO_ENDED)
            }
            return
        }
        when (session.mode) {
            BackgroundMode.WAITING_FOR_SESSION -> {
                // Waiting for session state gives up after 2 s.
                if (videoElapsed >= SESSION_TIMEOUT_MILLIS) {
                    complete(PlaybackStopReason.SESSION_TIMEOUT)
                }
            }
            BackgroundMode.INTRO_VIDEO -> {
                if (videoElapsed >= WATCHDOG_MILLIS) {
                    complete(PlaybackStopReason.WATCHDOG_EXPIRED)
                    return
                }
                val deadline = fallbackDeadline
                if (deadline != null && videoElapsed >= deadline) {
                    complete(PlaybackStopReason.MEDIA_FAILED)
                    return
                }
                if (!state.value.isStaticFallback) {
                    // With no player, the reported position becomes 0.
                    val position = exoPlayer?.currentPosition ?: 0L
                    if (position != state.value.videoPositionMillis) {
                        state.update { it.copy(videoPositionMillis = position) }
                    }
                }
            }
            BackgroundMode.STATIC_IMAGE -> {
                val now = SystemClock.uptimeMillis()
                val staticElapsed = staticTimer.elapsedSince(now)
                val ready = staticFrameReady && frameOwner === activeOwner
                if (!ready) {
                    if (videoElapsed >= WATCHDOG_MILLIS) {
                        complete(PlaybackStopReason.WATCHDOG_EXPIRED)
                    }
                    return
                }
                // For example, staticElapsed 1300 gives fadeStart 1100, fade 200 and opacity 0.5,
                // and 1500 completes; with finishOnVideoEnd the opacity stays at 1.
                if (staticElapsed >= STATIC_DURATION_MILLIS) {
                    complete(PlaybackStopReason.STATIC_ELAPSED)
                    return
                }
                val fadeStart = STATIC_DURATION_MILLIS - STATIC_FADE_MILLIS
                val fade = (staticElapsed - fadeStart).coerceAtLeast(0L)
                val opacity = if (finishOnVideoEnd) 1f else
                    1f - (fade.toFloat() / STATIC_FADE_MILLIS)
                state.update { it.copy(opacity = opacity) }
            }
        }
    }

    /**
     * Only the active owner can pause; its call stops both timers and the loop and pauses the
     * player.
     */
    fun onPause(owner: Any) {
        AppLogger.trace("LaunchSplash", "pause currentOwner=${activeOwner === owner}")
        if (activeOwner !== owner) return
        activeOwner = null
        videoTimer.setRunning(false, SystemClock.uptimeMillis())
        staticTimer.setRunning(false, SystemClock.uptimeMillis())
        resumeJob?.cancel()
        resumeJob = null
        runCatching {
            exoPlayer?.pause()
        }.onFailure { throwable ->
            AppLogger.e("LaunchSplash", "stage=video_pause_failed type=${throwable.javaClass.simpleName}")
            showStaticFallback()
        }
    }

    /**
     * Stops the static count and clears readiness. If a static frame had already been shown,
     * videoTimer restarts so the watchdog counts anew, and it runs only while an owner is active.
     */
    private fun updateTimers() {
        val now = SystemClock.uptimeMillis()
        staticTimer.setRunning(false, now)
        // 静止画が表示済みだった場合は監視時間を計り直す。
        val preservesVideoProgress = staticFrameReady && state.value.hasStaticFrame
        staticFrameReady = false
        if (preservesVideoProgress) videoTimer.restart(now)
        videoTimer.setRunning(activeOwner != null, now)
    }

    /**
     * Runs only when the active owner also owns the static frame and the frame is ready. The first
     * time, it starts staticTimer from zero and sets hasStaticFrame; later calls resume the
     * existing count.
     */
    private fun onStaticFrameTick() {
        val owner = activeOwner ?: return
        if (frameOwner !== owner || !staticFrameReady) return
        val now = SystemClock.uptimeMillis()
        // Time spent waiting for the static frame is bounded by the same 8 s watchdog.
        if (videoTimer.elapsedSince(now) >= WATCHDOG_MILLIS) {
            complete(PlaybackStopReason.WATCHDOG_EXPIRED)
            return
        }
        videoTimer.setRunning(false, now)
        if (state.value.hasStaticFrame) {
            staticTimer.setRunning(true, now)
            return
        }
        staticTimer.restart(now)
        state.update { it.copy(hasStaticFrame = true) }
        AppLogger.d("LaunchSplash", "stage=static_first_frame")
        staticTimer.setRunning(true, now)
    }

    companion object {
        /**
         * Durations in milliseconds of uptime; the static fade takes the last 400 ms of the 1500
         * ms display.
         */
        private const val WATCHDOG_MILLIS = 8_000L
        private const val VIDEO_FADE_MILLIS = 1_000L
        private const val SESSION_TIMEOUT_MILLIS = 2_000L
        private const val STATIC_DURATION_MILLIS = 1_500L
        private const val STATIC_FADE_MILLIS = 400L
    }
}
