/*
 * Adapts a one-argument callback into a Compose dispose result, passing it null.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult

class ClearOnDispose(private val onDispose: (Any?) -> Unit) : DisposableEffectResult {
  override fun dispose() {
    onDispose(null)
  }
}
