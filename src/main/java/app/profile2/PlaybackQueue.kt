package app.profile2

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.AppServices
import app.home2.Song
import app.playback2.MusicPlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The player as the shell's chrome sees it: the playing queue and song, the play position, and
 * whether the queue sheet is open. The player's state is mirrored into Compose state for as long
 * as the shell's scope lives.
 */
class PlaybackQueue(scope: CoroutineScope) {
    private var playerState by mutableStateOf(MusicPlayerState())

    /** Whether the queue sheet is shown. */
    var visible by mutableStateOf(false)
        private set

    init {
        scope.launch {
            AppServices.instance.playbackController.queueState.collect { playerState = it }
        }
    }

    val isPlaying: Boolean
        get() = playerState.isPlaying

    val durationMs: Long
        get() = playerState.durationMs

    /** The play position of the current track, in milliseconds. */
    val playbackPosition: StateFlow<Long>
        get() = AppServices.instance.audioEngine.positionMs

    fun currentSongId(): String? = playerState.currentTrack?.trackId

    /** The queued song with this id as the shell draws songs, or null when it is not queued. */
    fun currentSong(songId: String?): Song? {
        if (songId == null) return null
        val index = playerState.queue.indexOfFirst { it.track.trackId == songId }
        val track = playerState.queue.getOrNull(index)?.track ?: return null
        return Song(
            id = index,
            title = track.title,
            artist = track.artist,
            sub = "",
            src = track.artist,
            lyrics = emptyList(),
            coverUrl = track.coverUrl,
            audioUrl = track.audio.url,
            songId = track.trackId,
            durationMs = track.durationMs,
        )
    }

    /** Pauses a playing track or resumes a paused one. */
    fun toggle() {
        AppServices.instance.playbackController.togglePlayPause()
    }

    fun openQueue() {
        visible = true
    }

    fun hideQueue() {
        visible = false
    }

    fun isVisible(): Boolean = visible
}
