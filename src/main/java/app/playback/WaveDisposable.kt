/*
 * On dispose, logs the given key as a wave disposal if a logger was supplied.
 */
package app.playback

import androidx.compose.runtime.DisposableEffectResult

class WaveDisposable(
    private val logger: ((String) -> Unit)?,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        logger?.invoke("wave_dispose key=$key")
    }
}
