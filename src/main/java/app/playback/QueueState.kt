package app.playback

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.home2.Song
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
    var visible by mutableStateOf(true)
    var lastIndex by mutableStateOf(0)
    var paused by mutableStateOf(false)
    var pendingItem by mutableStateOf<Song?>(null)
    /**
     * This is a plain field, as are initialized and lastTap. Writing it never recomposes, so UI
     * must not rely on it to refresh.
     */
    var dragging = false
    val itemKeys = mutableStateMapOf<Any, QueueItemKey>()
    val progressMap = mutableStateMapOf<String, Double>()
    val rowStates = mutableStateMapOf<String, ShueRow>()
    /**
     * Values are nullable, so a key can be present with a null entry. A null get doesn't prove the
     * key is absent.
     */
    val waveStates = mutableStateMapOf<Any, WaveState<WaveSnapshot, ShueEngine<WaveSnapshot>>?>()
    val fadeStates = mutableStateMapOf<Any, Animatable<Float, AnimationVector1D>?>()
    val waves = mutableStateMapOf<String, ActiveWave>()
    val queueStates = mutableStateMapOf<String, ActiveWave>()
    val slotStates = mutableStateMapOf<String, ShueRow>()
    val rowsByKey = mutableStateMapOf<String, ShueRow>()
    val dispatchStates = mutableStateMapOf<String, ShueRow>()
    val expandedKeys = mutableSetOf<String>()
    val sizes = mutableMapOf<String, Size>()
    var completed by mutableStateOf(false)
    /**
     * Readers are notified only when a new list is assigned to this property.
     */
    var queue by mutableStateOf<List<QueueItem>>(emptyList())
    /**
     * startTime is null until set, and durationMillis is 0 until set.
     */
    var startTime by mutableStateOf<Long?>(null)
    var label by mutableStateOf<String?>(null)
    var title by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    var animating by mutableStateOf(false)
    var enabled by mutableStateOf(false)
    var durationMillis by mutableStateOf(0L)
    var selected by mutableStateOf<Song?>(null)
    var meta by mutableStateOf<Map<String, Any?>>(emptyMap())
    var hovering by mutableStateOf(false)
    var initialized = false
    var primaryJob: Job? = null
    var secondaryJob: Job? = null
    var tertiaryJob: Job? = null
    var listener: ActivePlaybackSource? = null
    var lastTap: Long? = null
    var pendingJob: Job? = null
    var nextJob: Job? = null
}
