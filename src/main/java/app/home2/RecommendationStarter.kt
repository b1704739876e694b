/*
 * Loads a song's content, derives a highlight start position and starts playback there. The start
 * happens only if, when loading ends, the screen is still visible and showing that song, and the
 * player's current item and queue policy are unchanged. Each new request cancels the previous job,
 * so only the latest can fire its callback.
 */
package app.home2

import app.player.ui.computeHighlightPosition
import app.playback2.PlayerActions
import app.playback2.PlaybackTrack
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import song.content.SongContentCache
import song.content.SongContentSnapshot

/**
 * 启动协调器：串起"取高光点 → 启动播放"流程。
 */
class RecommendationStarter(
    private val scope: CoroutineScope,
    private val player: PlayerActions,
    private val content: SongContentCache,
    private val isVisible: () -> Boolean,
    private val selectedId: () -> String?,
) {
    private var job: Job? = null

    /** 取消在飞的高光点解析。 */
    fun cancelPending() {
        job?.cancel()
        job = null
    }

    /**
     * 取高光点 → 启动播放；内容尚未加载或高光点超出时长时从 0 开始。
     */
    fun playAt(
        tracks: List<PlaybackTrack>,
        index: Int,
        onStarted: () -> Unit,
    ) {
        // An out-of-range index returns without pausing or loading anything.
        val track = tracks.getOrNull(index) ?: return
        launchResolve(track.trackId) { startMs ->
            val durationMs = track.durationMs
            // The position falls back to 0 when it is at or past a known positive duration. For
            // example, start 90000 with duration 60000 plays from 0, while a null or non-positive
            // duration keeps 90000.
            val safePositionMs = startMs
                .takeIf { durationMs == null || durationMs <= 0L || it < durationMs }
                ?: 0L
            player.playWithOptions(
                tracks = tracks,
                startIndex = index,
                positionMs = safePositionMs,
                sourceKey = "home-feed",
                queuePolicy = RecommendationSettler.defaultPolicy(),
            )
            onStarted()
        }
    }

    fun launchResolve(songId: String, onResolved: (Long) -> Unit) {
        cancelPending()
        // Cancelling comes first, so a call made while hidden still drops an older in-flight
        // resolve.
        if (!isVisible()) return

        // The later check compares against this, taken before pause().
        val beforeQueue = player.queueState.value
        player.pause()

        job = scope.launch {
            // A failed result, or a success holding null, gives position 0.
            val result = content.loadSongContent(songId) as? Result2.Success<SongContentSnapshot?>
            val highlightPosition = result?.value?.let(::computeHighlightPosition) ?: 0L
            val queueState = player.queueState.value
            // A null selection counts as still showing this song.
            val stillVisible = isVisible() && selectedId().let { it == null || it == songId }
            val stillCurrent = queueState.currentItem?.uid == beforeQueue.currentItem?.uid &&
                queueState.queuePolicy == beforeQueue.queuePolicy
            if (stillVisible && stillCurrent) {
                onResolved(highlightPosition)
            }
        }
    }
}
