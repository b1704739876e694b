/*
 * Compose effect cleanup that shuts down the update manager when the effect is disposed.
 */
package app.navigation

import androidx.compose.runtime.DisposableEffectResult
import app.update.AppUpdateManager

class CloseOnDispose(
    private val updateManager: AppUpdateManager,
) : DisposableEffectResult {
    override fun dispose() = updateManager.shutdown()
}
