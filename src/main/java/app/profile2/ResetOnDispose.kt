/*
 * On disposal, invokes whichever callback the state holds at that moment with false.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class ResetOnDispose(private val state: State<(Boolean) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        state.value(false)
    }
}
