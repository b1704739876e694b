/*
 * Undoes a player binding when Compose disposes the effect: it stops observing the lifecycle,
 * detaches the player from its view and releases the player.
 */
package app.profile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val playerView: PlayerView,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        playerView.player = null
        // Release comes last, after the view has dropped its reference to the player.
        player.release()
    }
}
