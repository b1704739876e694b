/*
 * On dispose, reads the function currently held in state and calls it with false.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class StateResetEffect(
    private val state: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        state.value(false)
    }
}
