package dialog

import androidx.compose.runtime.DisposableEffectResult

/** Removes the controller's timer when the effect leaves composition. */
class ToastEffectResult(
    private val controller: ToastController,
    private val timerValue: Long
) : DisposableEffectResult {
    /**
     * Removes only this portal's timer, leaving timers from other portals in place.
     */
    override fun dispose() {
        controller.removeTimer(timerValue)
    }
}
