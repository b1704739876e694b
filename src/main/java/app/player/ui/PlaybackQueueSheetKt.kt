/*
 * Renders the playback queue sheet from a QueueState and routes its clicks back to a
 * PlaybackController. The composable builds one QueueSheetItem per queue entry. When the queue is
 * empty, it builds rows from the song-detail songs instead. It also logs telemetry when the sheet
 * opens and closes. Row clicks go to selectSong, which reports the choice and then jumps or
 * toggles play. Mode clicks go to cyclePlayMode, which reports the next mode and asks the
 * controller to cycle.
 */
package app.player.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.home2.Song
import app.playback.PlayMode
import app.playback.PlaybackQueueSheet
import app.playback.PlaybackController
import app.playback.PlayerNavigation
import app.playback.QueueSheetItem
import app.playback.QueueState
import app.playback2.QueueEntry

@Composable
public fun AppPlaybackQueueSheet(
    playback: QueueState,
    playbackCoordinator: PlaybackController,
    songDetailSongs: List<Song>,
    homeSongs: List<Song>,
    modifier: Modifier = Modifier,
) {
    val queue = playback.queue

    remember(playback.isAnimating) { null }

    DisposableEffect(null) {
        QueueDisposable(null)
    }

    LaunchedEffect(null, playback.label, playback.startTime, playback.isVisible, playback.isPlaying, queue.size) {
    }

    // Holds whether the sheet was open on the previous run of the effect below, so that a close
    // can be told apart from a sheet that stayed closed.
    val sheetOpen: MutableState<Boolean> = remember {
        mutableStateOf(false)
    }

    val timestamp = remember {
        mutableLongStateOf(0L)
    }

    // Reruns when isAnimating or label changes. A label change while the sheet is open logs the
    // show events again but keeps the original open timestamp.
    LaunchedEffect(playback.isAnimating, playback.label) {
        if (playback.isAnimating && !sheetOpen.value) {
            timestamp.longValue = SystemClock.elapsedRealtime()
        }
        if (playback.isAnimating) {
            val playlistId = playback.title ?: "default"
            // Gives -1 when no entry uid equals startTime, and the report clamps that to 0.
            val playlistPosition = playback.queue.indexOfFirst { it.uid == playback.startTime }
            TelemetryHub.track(AnalyticsEvents.playlistEntry(
                source = "playlist",
                sourceId = playback.label,
                track = PageTracker.currentContext,
            ))
            // A title of "album:42" gives source "album". A title without ':' is used whole, and a
            // null title gives queueId "default" with source "unknown".
            TelemetryHub.track(AnalyticsEvents.playbackQueueShow(
                queueId = playlistId,
                source = playback.title?.substringBefore(':') ?: "unknown",
                queueSize = playback.queue.size,
                currentIndex = playlistPosition.coerceAtLeast(0),
            ))
        } else if (sheetOpen.value) {
            // Opened at 1000 ms of elapsed realtime and closed at 4500 gives 3500. A negative
            // difference is clamped to 0.
            val durationMs = (SystemClock.elapsedRealtime() - timestamp.longValue).coerceAtLeast(0L)
            TelemetryHub.track(AnalyticsEvents.panelClose(
                panelName = "playlist",
                panelId = playback.label,
                durationMs = durationMs,
                closeReason = "dismiss",
                pageContext = PageTracker.currentContext,
            ))
        }
        // Recorded last, so the next run compares against the state this run saw.
        sheetOpen.value = playback.isAnimating
    }
    // Rebuilt on every recomposition, not remembered.
    val itemsList = mutableListOf<QueueSheetItem>()
    if (queue.isNotEmpty()) {
        // The song lookup searches songDetailSongs before homeSongs and takes the first id match.
        // If neither has it, it falls back to playback.meta.
        queue.forEach { entry ->
            val song =
                (songDetailSongs + homeSongs).firstOrNull { it.songId == entry.track.trackId }
                    ?: playback.meta.get(entry.track.trackId)
            // A missing count counts as 0. Song 12 with meta 30 shows "30".
            val likeCount = maxOf(
                song?.likeCount ?: 0,
                playback.meta.get(entry.track.trackId)?.likeCount ?: 0
            )
            // The key is the entry uid as text, which selectSong matches to find the entry again.
            itemsList.add(QueueSheetItem(
                key = entry.uid.toString(),
                contentID = entry.track.trackId,
                title = entry.track.title,
                artist = entry.track.artist,
                coverUrl = entry.track.coverUrl,
                playCountLabel = likeCount.coerceAtLeast(0).toString(),
                isCurrent = entry.uid == playback.startTime
            ))
        }
    } else {
        // Fallback rows have keys that selectSong cannot match here, because the queue it searches
        // is empty, so clicking them does nothing. A null songId becomes an empty string.
        songDetailSongs.forEachIndexed { index, song ->
            itemsList.add(QueueSheetItem(key = "fallback:$index:${song.songId ?: ""}", contentID = song.songId ?: "", title = song.title, artist = song.artist, coverUrl = song.coverUrl, playCountLabel = (song.likeCount ?: 0).coerceAtLeast(
                0
            ).toString(), isCurrent = song.songId == playback.label))
        }
    }
    val currentList: List<QueueSheetItem> = itemsList
    // lastIndex 1 maps to Shuffle, 2 to RepeatOne, and any other value to Ordered. The sheet's
    // isPlaying comes from playback.isVisible.
    PlaybackQueueSheet(
        isVisible = playback.isAnimating,
        items = currentList,
        isPlaying = playback.isVisible,
        mode = (if (playback.lastIndex == 1) PlayMode.Shuffle
            else if (playback.lastIndex == 2) PlayMode.RepeatOne
            else PlayMode.Ordered),
        onDismiss = { playbackCoordinator.hideQueue() },
        onModeClick = { cyclePlayMode(playback, playbackCoordinator) },
        onItemClick = { key -> currentList.find { it.key == key }?.let { item -> selectSong(queue, l = null, playback = playback, playbackCoordinator = playbackCoordinator, item = item) } },
        modifier = modifier,
        onDiag = null
    )
}

/**
 * Finds the queue entry behind a clicked row by its key. It logs the selection, then either jumps
 * to that entry or toggles playback when it is already current. An unmatched key does nothing.
 */
internal fun selectSong(
    list: List<QueueEntry>,
    l: PlayerNavigation?,
    playback: QueueState,
    playbackCoordinator: PlaybackController,
    item: QueueSheetItem,
) {
    // Match the entry whose uid is the clicked row's key.
    val target: QueueEntry? = list.find { it.uid.toString() == item.key }
    if (target != null) {
        val playlistId = playback.title ?: "default"
        val songId = target.track.trackId
        // Always 0 or more, because target was taken from this same list.
        val selectedPosition = list.indexOfFirst { it.uid == target.uid }
        TelemetryHub.track(AnalyticsEvents.playbackQueueAction(
            action = "select_song",
            queueId = playlistId,
            targetSongId = songId,
            songIndex = selectedPosition,
            queueSize = list.size,
            playMode = null,
        ))
        // If the row we selected is not the current row, jump the player
        // to it; otherwise just toggle play/pause.
        if (target.uid != playback.startTime) {
            playbackCoordinator.jumpToEntry(target.uid)
        } else {
            playbackCoordinator.togglePlayPause()
        }
    }
}

private fun cyclePlayMode(playback: QueueState, playbackCoordinator: PlaybackController) {
    // Steps through 0, 1 and 2 and wraps, so lastIndex 2 gives 0, which is reported as
    // "sequential".
    val nextMode = (playback.lastIndex + 1) % 3
    val queueId = playback.title ?: "default"
    TelemetryHub.track(AnalyticsEvents.playbackQueueAction(
        action = "change_play_mode",
        queueId = queueId,
        targetSongId = playback.label,
        songIndex = null,
        queueSize = null,
        playMode = if (nextMode == 1) "shuffle" else (if (nextMode == 2) "single_loop" else "sequential"),
    ))
    // The controller makes the actual change; the event above only reports the mode computed here.
    playbackCoordinator.cyclePlaybackMode()
}
