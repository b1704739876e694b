/*
 * Runs background playback as a Media3 session service. onCreate builds an ExoPlayer that reads
 * through a growing media cache, wraps it in FadingPlayer, and publishes it in a MediaSession with
 * artwork loading and a notification provider that is told what to do when a foreground start is
 * denied. Start commands go to Media3 first; an empty start is answered by briefly entering and
 * leaving the foreground, then stopping. Task removal or a denied foreground start pauses all
 * players and stops the service, and onDestroy releases the player, the session and the artwork
 * executor. FadingPlayer shares a generation counter with its posted fade steps, so any newer
 * command cancels an older ramp, and it routes streamed-item seeks through CachePolicyResolver.
 */
package com.fenridor.music.android.feature.player.music

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.CacheBitmapLoader
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executors
import app.log.Logger
import app.mediacache.CacheKeys
import app.mediacache.MediaCacheProvider
import app.playback2.CachePolicy
import playerservice.ContentIntents
import app.media.notify.ForegroundSafeNotifications
import playerservice.StartCommands
import app.media.notify.SystemArtworkLoader
import app.media.notify.TransportCallbacks
import app.resources.DrawableIds
import app.resources.ResourceIds

/**
 * Background playback [MediaSessionService].
 *
 * The session player is wrapped in [FadingPlayer], which fades volume around
 * play and pause, keeps growing-stream seeks inside the cached range and
 * forwards next/previous commands to [TransportCallbacks].
 */
class MusicService : MediaSessionService() {
	/**
	 * Set in onCreate and cleared in onDestroy; onGetSession hands it out as is, so a controller
	 * connecting after destroy gets null.
	 */
	private var mediaSession: MediaSession? = null
	/**
	 * Single worker thread for DataSourceBitmapLoader artwork decoding; shut down with shutdownNow
	 * in onDestroy.
	 */
	private val executorService: ListeningExecutorService =
		MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())

	override fun onCreate() {
		super.onCreate()
		Logger.d("HHPlaybackDiag", "service=created")

		// Media3 reports a refused foreground start here; the notification provider's
		// onStartDenied leads to the same pause.
		setListener(
			object : MediaSessionService.Listener {
				override fun onForegroundServiceStartNotAllowedException() {
					pauseAfterForegroundStartDenied()
				}
			},
		)

		// Buffering keeps at least 15 s and at most 50 s ahead, needs 500 ms to start playback and
		// 2 s to resume after a rebuffer.
		val player = ExoPlayer.Builder(this)
			.setMediaSourceFactory(DefaultMediaSourceFactory(MediaCacheProvider.createGrowingCacheFactory(this)))
			.setWakeMode(1)
			.setLoadControl(
				DefaultLoadControl.Builder()
					.setBufferDurationsMs(
						/* minBufferMs = */ 15_000,
						/* maxBufferMs = */ 50_000,
						/* playbackMs = */ 500,
						/* rebufferMs = */ 2_000,
					)
					.build(),
			)
			.setAudioAttributes(
				AudioAttributes.Builder()
					.setUsage(1)
					.setContentType(2)
					.build(),
				/* handleAudioFocus = */ true,
			)
			.setHandleAudioBecomingNoisy(true)
			.build()

		// ContentIntents builds the activity launch intent for the session.
		val sessionActivityPendingIntent = PendingIntent.getActivity(
			this,
			0,
			ContentIntents.create(this),
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
		)

		// Every controller command reaches the ExoPlayer only through FadingPlayer, so fades,
		// cache clamping and skip routing apply to all clients.
		mediaSession = MediaSession.Builder(this, FadingPlayer(player))
			.setBitmapLoader(
				CacheBitmapLoader(
					SystemArtworkLoader(
						DataSourceBitmapLoader(
							executorService,
							DefaultDataSource.Factory(this),
							null,
							256,
						),
					),
				),
			)
			.setSessionActivity(sessionActivityPendingIntent)
			.build()

		// The provider is wrapped rather than used directly so a denied foreground start pauses
		// playback instead of failing.
		val notificationProvider = DefaultMediaNotificationProvider.Builder(this)
			.build()
		notificationProvider.setSmallIcon(DrawableIds.NOTIFICATION_ICON)
		setMediaNotificationProvider(
			ForegroundSafeNotifications(
				delegate = notificationProvider,
				onStartDenied = ::pauseAfterForegroundStartDenied,
			),
		)
	}

	override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// Let Media3 interpret the intent first. An empty start is acknowledged with a
		// short-lived foreground notification and the service is stopped again.
		val result = super.onStartCommand(intent, flags, startId)
		// The playback state falls back to 0 when there is no session.
		if (StartCommands.isEmptyStart(
				action = intent?.action,
				playbackState = mediaSession?.player?.playbackState
					?: 0,
				hasPreparedPlayback = isPlaybackOngoing(),
			)
		) {
			startEmptyForegroundService(startId)
			return START_NOT_STICKY
		}
		return result
	}

	/**
	 * The channel id must match the one passed to NotificationCompat.Builder below; channels exist
	 * only from API 26.
	 */
	private fun startEmptyForegroundService(startId: Int) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val manager = getSystemService(NotificationManager::class.java)
			manager?.createNotificationChannel(
				NotificationChannel(
					"default_channel_id",
					getString(DefaultMediaNotificationProvider.DEFAULT_CHANNEL_NAME_RESOURCE_ID),
					NotificationManager.IMPORTANCE_LOW,
				),
			)
		}
		try {
			// Entering the foreground and leaving it right away answers the start without leaving
			// a notification; the media playback type is passed only on API 29 and later.
			ServiceCompat.startForeground(
				this,
				EMPTY_FOREGROUND_NOTIFICATION_ID,
				NotificationCompat.Builder(this, "default_channel_id")
					.setSmallIcon(DrawableIds.NOTIFICATION_ICON)
					.setContentTitle(getString(ResourceIds.APP_NAME))
					.setOngoing(true)
					.build(),
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0,
			)
			ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
			Logger.d("HHPlayer", "Empty service start acknowledged and stopped")
		} catch (error: IllegalStateException) {
			// Only the API 31+ foreground-denied exception is swallowed; any other
			// IllegalStateException propagates, although the finally block still runs first.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || error !is ForegroundServiceStartNotAllowedException) throw error
			Logger.e("HHPlayer", "Empty service start rejected by OS")
		} finally {
			// Runs on success and on a swallowed denial; stopSelfResult stops only if startId is
			// still the newest start.
			stopSelfResult(startId)
		}
	}

	/**
	 * Order matters: transport callbacks stop first, then the player is stopped and emptied so
	 * nothing resumes, then Media3 pauses players and stops the service.
	 */
	override fun onTaskRemoved(rootIntent: Intent?) {
		Logger.d("HHPlayer", "onTaskRemoved: hard-stopping playback (task swiped away)")
		Logger.d("HHPlaybackDiag", "service=task_removed action=hard_stop")
		TransportCallbacks.stop()
		mediaSession?.let { session ->
			session.player?.apply {
				stop()
				clearMediaItems()
			}
		}
		pauseAllPlayersAndStopSelf()
	}

	override fun onDestroy() {
		Logger.d("HHPlaybackDiag", "service=destroyed")
		// The player is released before the session that wraps it.
		mediaSession?.apply {
			player.release()
			release()
		}
		mediaSession = null
		executorService.shutdownNow()
		clearListener()
		super.onDestroy()
	}

	private fun pauseAfterForegroundStartDenied() {
		Logger.e("HHPlayer", "Foreground playback rejected by OS; pausing until an explicit resume")
		pauseAllPlayersAndStopSelf()
	}

	/**
	 * [ForwardingPlayer] that fades the volume of [delegate] in on play and out
	 * before pause, and keeps growing-stream seeks inside the cached range.
	 */
	private class FadingPlayer(
		private val delegate: Player,
	) : ForwardingPlayer(delegate),
		Player.Listener {
		/**
		 * Bumped by every command that starts or cancels a fade; each FadeStep carries the value
		 * it was posted with and quits once it differs, e.g. a step from generation 4 stops
		 * silently after play() moves the counter to 5.
		 */
		private var generation = 0L
		/**
		 * True while a fade-out runs before a pause; pauseAfterFade pauses only if it is still
		 * set, so play, stop or release clearing it cancel the pending pause.
		 */
		private var fadePausePending = false
		/**
		 * Fade steps and their reposts all run on the main looper.
		 */
		private val mainHandler = Handler(Looper.getMainLooper())

		init {
			// Registered as a listener so onIsPlayingChanged(true) can start a pending fade-in.
			delegate.addListener(this)
		}

		private class FadeStep(
			private val generation: Long,
			private val player: FadingPlayer,
			private val startedAt: Long,
			private val from: Float,
			private val to: Float,
			private val onComplete: () -> Unit,
		) : Runnable {
			override fun run() {
				if (generation != player.generation) return
				// Progress is elapsed time over 300 ms, clamped to 0..1; 150 ms gives 0.5.
				val progress =
					((SystemClock.uptimeMillis() - startedAt).toFloat() / 300L)
						.coerceIn(0f, 1f)
				// Smoothstep easing: progress 0.25 gives 0.15625, 0.5 gives 0.5, so the change is
				// slow at both ends.
				val eased = progress * progress * (3f - 2f * progress)
				player.delegate.setVolume(from + (to - from) * eased)
				if (progress < 1f) {
					// Reposted about every 16 ms; the final step writes the exact target, then
					// calls onComplete.
					player.mainHandler.postDelayed(this, 16L)
				} else {
					player.delegate.setVolume(to)
					onComplete()
				}
			}
		}

		private fun rampVolume(
			target: Float,
			onComplete: () -> Unit = {},
		) {
			// Starting from the current volume lets a ramp that replaces an interrupted one
			// continue without a jump.
			val from = delegate.volume.coerceIn(0f, 1f)
			val to = target.coerceIn(0f, 1f)
			// Incrementing before posting invalidates any step of an earlier ramp still queued.
			generation++
			val scheduledGeneration = generation
			val startedAt = SystemClock.uptimeMillis()
			mainHandler.post(
				FadeStep(
					generation = scheduledGeneration,
					player = this,
					startedAt = startedAt,
					from = from,
					to = to,
					onComplete = onComplete,
				),
			)
		}

		/**
		 * Called on completion of the fade-out; does nothing if the pause was cancelled meanwhile.
		 */
		private fun pauseAfterFade() {
			if (!fadePausePending) return
			fadePausePending = false
			delegate.pause()
		}

		private val isCurrentItemStreamed: Boolean
			get() {
				val cacheKey = delegate.currentMediaItem?.localConfiguration?.customCacheKey
				// An item counts as streamed only when CacheKeys.isLiveKey accepts its custom
				// cache key; every seek override branches on this.
				return CacheKeys.isLiveKey(cacheKey)
			}

		override fun play() {
			Logger.e(
				"HHPlaybackDiag",
				"service_command=play playWhenReady=${delegate.playWhenReady} isPlaying=${delegate.isPlaying} state=${delegate.playbackState}",
			)
			// A resume arriving during pause-out cancels the fade-out and fades
			// back in from the current volume rather than cutting to zero.
			val resumingFadeOut = fadePausePending
			// Already set to play and not fading out: play without any fade.
			if (delegate.playWhenReady && !resumingFadeOut) {
				delegate.play()
				return
			}
			// Cancels whatever ramp is running before a new one is chosen.
			generation++
			fadePausePending = false
			// Fade-out interrupted while audio is still playing: ramp back up from the current
			// volume without muting.
			if (resumingFadeOut && delegate.isPlaying) {
				fadeInPending = false
				delegate.play()
				rampVolume(1f)
				return
			}
			// Fade in from silence; the ramp starts now if the delegate is already playing,
			// otherwise when onIsPlayingChanged(true) arrives.
			delegate.setVolume(0f)
			fadeInPending = true
			delegate.play()
			applyPendingFadeIn()
		}

		override fun pause() {
			Logger.d(
				"HHPlaybackDiag",
				"service_command=pause playWhenReady=${delegate.playWhenReady} isPlaying=${delegate.isPlaying} state=${delegate.playbackState}",
			)
			// A second pause during the fade-out is ignored so the ramp is not restarted.
			if (fadePausePending) return
			fadeInPending = false
			// When nothing is audible or playing, the pause happens at once at volume 0, which
			// play() later fades in from.
			generation++
			if (!delegate.isPlaying || delegate.volume <= 0.001f) {
				delegate.setVolume(0f)
				delegate.pause()
				return
			}
			fadePausePending = true
			rampVolume(0f, ::pauseAfterFade)
		}

		// Resuming through play-when-ready goes through play() so the volume is faded back in.
		override fun setPlayWhenReady(playWhenReady: Boolean) {
			if (playWhenReady) {
				play()
				return
			}
			// Setting false goes straight to the delegate without a fade.
			delegate.playWhenReady = false
		}

		// Cancels any running fade and restores full volume after the player stops.
		override fun stop() {
			generation++
			fadeInPending = false
			fadePausePending = false
			delegate.stop()
			delegate.setVolume(1f)
		}

		/**
		 * Set by play() when the fade-in must wait until the delegate actually plays; cleared by
		 * pause, stop, release and when the ramp starts.
		 */
		private var fadeInPending = false

		private fun applyPendingFadeIn() {
			if (!fadeInPending || !delegate.isPlaying) return
			fadeInPending = false
			rampVolume(1f)
		}

		override fun onIsPlayingChanged(playing: Boolean) {
			if (playing) applyPendingFadeIn()
		}

		override fun seekToDefaultPosition() {
			// Streamed items seek to 0 through the cache, which clamps it to the start of the
			// cached window.
			if (isCurrentItemStreamed) {
				seekThroughCache(0L)
				return
			}
			delegate.seekToDefaultPosition()
		}

		override fun seekToDefaultPosition(i: Int) {
			if (!isCurrentItemStreamed) {
				delegate.seekToDefaultPosition(i)
				return
			}
			// For a streamed current item, a seek to any other index is dropped.
			if (i == delegate.currentMediaItemIndex) seekThroughCache(0L)
		}

		override fun seekTo(i: Int, l: Long) {
			if (!isCurrentItemStreamed) {
				delegate.seekTo(i, l)
				return
			}
			if (i == delegate.currentMediaItemIndex) seekThroughCache(l)
		}

		override fun seekTo(l: Long) {
			// Always routed here; seekThroughCache itself passes non-streamed items straight
			// through.
			seekThroughCache(l)
		}

		override fun seekForward() {
			if (isCurrentItemStreamed) {
				// The target may lie past the cached window; decide then clamps it to the window
				// end.
				seekThroughCache(delegate.currentPosition + delegate.seekForwardIncrement)
				return
			}
			delegate.seekForward()
		}

		override fun seekBack() {
			if (isCurrentItemStreamed) {
				// A negative target is raised to 0 in decide before any clamping.
				seekThroughCache(delegate.currentPosition - delegate.seekBackIncrement)
				return
			}
			delegate.seekBack()
		}

		// Streamed items only seek to positions inside the currently cached range.
		private fun seekThroughCache(position: Long) {
			if (!isCurrentItemStreamed) {
				delegate.seekTo(position)
				return
			}
			// Missing duration makes cacheRange return null, which leads to NoCache and no seek.
			val currentPosition = delegate.currentPosition.coerceAtLeast(0L)
			val duration = delegate.duration.takeIf { value -> value != C.TIME_UNSET }
			// The buffered end is never below the current position, so an unknown buffer yields an
			// empty window.
			val bufferedAtSeek =
				delegate
					.bufferedPosition
					.takeIf { value -> value != C.TIME_UNSET }
					?.coerceAtLeast(currentPosition)
					?: currentPosition
			// With position 10000, buffered 40000, duration 180000 and lookahead 250 the window is
			// 10000..39750; while paused or loading it is null and the seek is dropped.
			val cachedRange =
				CachePolicyResolver.cacheRange(
					cachePolicy = CachePolicy.TransientGrowingStream,
					isPlaying = delegate.isPlaying,
					isLoading = delegate.isLoading,
					hasCache = delegate.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
					isSeeking = false,
					duration = duration,
					position = currentPosition,
					bufferedEnd = bufferedAtSeek,
					lookaheadMs = 250L,
				)
			// Inside the window the request seeks exactly; outside it is clamped, so 60000 becomes
			// 39750 and 5000 becomes 10000 because the window starts at the current position. With
			// isSeeking false, DeferredPosition never arises here.
			when (
				val decision =
					CachePolicyResolver.decide(
						cachePolicy = CachePolicy.TransientGrowingStream,
						position = position,
						cachedRange = cachedRange,
						isSeeking = false,
					)
			) {
				is CacheDecision.CachedPosition -> delegate.seekTo(decision.position)
				is CacheDecision.DeferredPosition,
				CacheDecision.NoCache,
				-> Unit
			}
		}

		// Skip commands are routed to TransportCallbacks instead of the delegate.
		override fun seekToPrevious() {
			// Skip commands never reach the delegate's playlist; TransportCallbacks decides what
			// comes next.
			TransportCallbacks.previous()
		}

		override fun seekToNext() {
			TransportCallbacks.next()
		}

		override fun seekToNextMediaItem() {
			TransportCallbacks.next()
		}

		override fun seekToPreviousMediaItem() {
			TransportCallbacks.previous()
		}

		/**
		 * Checks the widened command set below, so the skip commands report as available even when
		 * the delegate lacks them.
		 */
		override fun isCommandAvailable(i: Int): Boolean = availableCommands.contains(i)

		// Adds the next/previous seek commands to the delegate's available commands.
		override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands().buildUpon().addAll(
			Player.COMMAND_SEEK_TO_NEXT,
			Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
			Player.COMMAND_SEEK_TO_PREVIOUS,
			Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
		).build()

		/**
		 * Cancels fades and unregisters before releasing so no step or callback touches a released
		 * player.
		 */
		override fun release() {
			generation++
			fadeInPending = false
			fadePausePending = false
			delegate.removeListener(this)
			delegate.release()
		}
	}

	private companion object {
		/**
		 * Notification id used only for the brief foreground entry of an empty start.
		 */
		const val EMPTY_FOREGROUND_NOTIFICATION_ID = 1001
	}
}
