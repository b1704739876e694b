/*
 * Compose effect cleanup that releases the frame ownership one owner holds on the splash player.
 */
package app.splash

import androidx.compose.runtime.DisposableEffectResult

internal class OwnerDisposable(
    private val player: SplashPlayer,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        player.clearFrameOwner(owner)
    }
}
