/*
 * On dispose, logs the row's key through the optional logger; a null logger does nothing.
 */
package app.playback

import androidx.compose.runtime.DisposableEffectResult

class RowDisposable(
    private val logger: ((String) -> Unit)?,
    private val item: QueueSheetItem,
) : DisposableEffectResult {
    override fun dispose() {
        logger?.invoke("row_dispose key=${item.key}")
    }
}
