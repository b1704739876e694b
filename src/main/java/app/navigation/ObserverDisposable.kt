package app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.o_2

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: o_2,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = owner.lifecycle.e(observer)
}
