package app.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.home2.Song
import app.playback2.QueueEntry
import kotlinx.coroutines.Job

/**
 * Compose state and mutable caches shared by the playback queue sheet.
 *
 * Observable values use [mutableStateOf]/[mutableStateMapOf]; the listener, jobs and the
 * [expandedKeys]/[sizes] collections are plain fields that don't trigger recomposition.
 */
class QueueState {
    var index by mutableStateOf(0)
    /**
     * This starts at 0, not null, so it holds a value before anything assigns it.
     */
    var pendingIndex by mutableStateOf<Int?>(0)
    var columnCount by mutableStateOf(0)
    var isVisible by mutableStateOf(true)
    var lastIndex by mutableStateOf(0)
    var isPaused by mutableStateOf(false)
    var nowPlayingPending by mutableStateOf(false)
    /**
     * Whether playback runs. It reads isVisible, which follows the player's isPlaying.
     */
    val isPlaying: Boolean get() = isVisible
    var pendingItem by mutableStateOf<Song?>(null)
    /**
     * This is a plain field, as are isInitialized and lastTap. Writing it never recomposes, so UI
     * must not rely on it to refresh.
     */
    var isDragging = false
    val itemKeys = mutableStateMapOf<String, Long>()
    val progressMap = mutableStateMapOf<String, Boolean>()
    val rowStates = mutableStateMapOf<String, String?>()
    val waveStates = mutableStateMapOf<String, LyricsState>()
    val fadeStates = mutableStateMapOf<String, String>()
    val waves = mutableStateMapOf<String, String>()
    val queueStates = mutableStateMapOf<String, String?>()
    val slotStates = mutableStateMapOf<String, LyricsState>()
    val rowsByKey = mutableStateMapOf<String, String>()
    val dispatchStates = mutableStateMapOf<String, List<*>>()
    val expandedKeys = mutableSetOf<String>()
    val sizes = mutableMapOf<String, Job>()
    var isCompleted by mutableStateOf(false)
    /**
     * Readers are notified only when a new list is assigned to this property.
     */
    var queue by mutableStateOf<List<QueueEntry>>(emptyList())
    /**
     * startTime is null until set, and durationMillis is 0 until set.
     */
    var startTime by mutableStateOf<Long?>(null)
    var label by mutableStateOf<String?>(null)
    var title by mutableStateOf<String?>(null)
    var isLoading by mutableStateOf(false)
    var isAnimating by mutableStateOf(false)
    var isEnabled by mutableStateOf(false)
    var durationMillis by mutableStateOf(0L)
    var selected by mutableStateOf<Song?>(null)
    var meta by mutableStateOf<Map<String, Song>>(emptyMap())
    var isHovering by mutableStateOf(false)
    var buffering by mutableStateOf(false)
    var isInitialized = false
    var primaryJob: Job? = null
    var secondaryJob: Job? = null
    var tertiaryJob: Job? = null
    var listener: ActivePlaybackSource? = null
    var lastTap: Long? = null
    var pendingJob: Job? = null
    var nextJob: Job? = null
}
