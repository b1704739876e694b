/*
 * Deactivates the shell's playlist store when the owning disposable effect leaves composition.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult

private class PlaybackStopEffect(private val viewModel: AppShell) : DisposableEffectResult {
    override fun dispose() {
        viewModel.playlistStore.setActive(false)
    }
}
