/*
 * Holds a subscription controller built from the factory only on first access, plus a
 * Compose-observable active flag. start sets the flag and forwards to the controller, while
 * stopIfCreated touches the controller only if it already exists.
 */
package app.download

import androidx.compose.runtime.mutableStateOf
import app.AppServices
import billing2.BillingRepositoryFactory
import billing2.LoadState
import billing2.SubscriptionViewController

class LazyPlayerHolder(
    private val controllerFactory: () -> SubscriptionViewController = {
        BillingRepositoryFactory().createRepository(AppServices.httpClient, "android")
    }
) {
    private val controller = lazy(controllerFactory)
    private val _active = mutableStateOf(false)

    val active: Boolean
        get() = _active.value

    fun getController(): SubscriptionViewController = controller.value

    fun start() {
        _active.value = true
        // Reading the phase builds the controller if needed: IDLE leads to onRestoreClick, any
        // other phase to onManageClick.
        if (controller.value.uiState.value.phase == LoadState.IDLE) {
            controller.value.onRestoreClick()
        } else {
            controller.value.onManageClick()
        }
    }

    fun stopIfCreated() {
        // Checking isInitialized keeps this from building a controller just to reload it.
        if (controller.isInitialized()) {
            controller.value.onReload()
        }
    }

    fun deactivate() {
        _active.value = false
    }
}
