package dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the one toast the screen shows at a time and the portals that may draw it.
 *
 * A new [show] replaces the current toast at once and restarts the hide timer. Hiding first turns
 * [isVisible] off so the exit animation can run, then clears [currentToast] once it has finished,
 * unless a newer toast took its place meanwhile.
 */
class ToastController(private val scope: CoroutineScope) {
    var currentToast: HHToastRequest? by mutableStateOf(null)
        private set

    var isVisible: Boolean by mutableStateOf(false)
        private set

    /** The timer of the most recently registered portal still in composition; it draws the toast. */
    var timerValue: Long? by mutableStateOf(null)
        private set

    // Registered portal timers in registration order, each with its popup mode.
    private val timers = LinkedHashMap<Long, Int>()
    private var sequence = 0L
    private var revision = 0L
    private var hideJob: Job? = null

    /** Gives each portal its own sequence number. */
    fun nextSequence(): Long = ++sequence

    /** Registers (or re-registers) a portal; the latest registration draws the toast. */
    fun recordTimer(timer: Long, popupMode: Int) {
        timers.remove(timer)
        timers[timer] = popupMode
        timerValue = timer
    }

    /** Drops one portal; the previous registration still in place takes over. */
    fun removeTimer(timer: Long) {
        if (timers.remove(timer) == null) return
        timerValue = timers.keys.lastOrNull()
    }

    /**
     * Shows [message] for [durationMs]. With [loading] a spinner is drawn beside the text; a
     * duration of 0 or less keeps the toast until [dismiss] is called.
     */
    fun show(
        message: String,
        durationMs: Long = DEFAULT_DURATION_MS,
        testTag: String = DEFAULT_TEST_TAG,
        loading: Boolean = false,
    ) {
        hideJob?.cancel()
        val request = HHToastRequest(
            revision = ++revision,
            message = message,
            accessibilityIdentifier = testTag,
            placement = ToastPlacement.Center(),
            showsProgress = loading,
        )
        currentToast = request
        isVisible = true
        if (durationMs > 0) {
            hideJob = scope.launch {
                delay(durationMs)
                hide(request)
            }
        }
    }

    /**
     * Hides the current toast. With a [key], only a toast shown with that test tag is hidden, so a
     * newer toast is not cut short.
     */
    fun dismiss(key: String? = null) {
        val request = currentToast ?: return
        if (key != null && request.accessibilityIdentifier != key) return
        hideJob?.cancel()
        hideJob = scope.launch { hide(request) }
    }

    private suspend fun hide(request: HHToastRequest) {
        if (currentToast?.revision != request.revision) return
        isVisible = false
        // Leaves the exit animation of HHToastHost time to finish before the toast is dropped.
        delay(EXIT_ANIMATION_MS)
        if (currentToast?.revision == request.revision) currentToast = null
    }

    private companion object {
        const val DEFAULT_DURATION_MS = 2_000L
        const val DEFAULT_TEST_TAG = "hh_toast"
        const val EXIT_ANIMATION_MS = 200L
    }
}
