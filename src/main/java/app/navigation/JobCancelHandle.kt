/*
 * Compose effect cleanup that cancels the held Cancellable when the effect is disposed.
 */
package app.navigation

import androidx.compose.runtime.DisposableEffectResult
import app.network3.Cancellable

class JobCancelHandle(
    private val cancellable: Cancellable,
) : DisposableEffectResult {
    override fun dispose() = cancellable.cancel()
}
