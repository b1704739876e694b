/*
 * Compose effect cleanup that removes the observer from the owner's lifecycle. After the effect is
 * disposed, that observer is no longer registered and receives no further lifecycle events.
 */
package app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleObserver

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
