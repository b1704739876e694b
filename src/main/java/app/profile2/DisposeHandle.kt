/*
 * Cancels every pending cover prefetch on the prefetcher it was given when the owning Compose
 * effect is disposed.
 */
package app.profile2

import androidx.compose.runtime.DisposableEffectResult

import app.download.CoverPrefetcher

internal class DisposeHandle(private val prefetcher: CoverPrefetcher) : DisposableEffectResult {
    override fun dispose() {
        prefetcher.cancelAll()
    }
}
