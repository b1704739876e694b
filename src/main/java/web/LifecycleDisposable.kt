/*
 * Undoes a Compose disposable effect's setup: it detaches the lifecycle observer from its owner,
 * then tells the app shell to release its resources.
 */
package web

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.profile2.AppShell

internal class LifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val app: AppShell,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        app.releaseResources()
    }
}
