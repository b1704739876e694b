/*
 * A DisposableEffect result whose dispose does nothing and whose navigator argument is unused.
 */
package app.player.ui

import androidx.compose.runtime.DisposableEffectResult

import app.playback.PlayerNavigation

class QueueDisposable(navigator: PlayerNavigation?) : DisposableEffectResult {
	override fun dispose() = Unit
}
