/*
 * Wraps a credits detail view model, created on first use, and exposes its state and effect flows
 * plus an observable active flag. Event methods forward CreditsEvent values to dispatch. release
 * calls onCleared and drops the reference, so the next access builds a fresh view model; flows
 * read before release belong to the cleared instance.
 */
package app.download

import androidx.compose.runtime.mutableStateOf
import app.AppServices
import app.billing2.CreditType
import app.share.result.DisplayError
import billing.BillingRepositoryImpl
import billing2.CreditsDetailState
import billing2.CreditsDetailViewModel
import billing2.CreditsEvent
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Creates its controller on first use. Call [release] to dispose of it.
 */
class PlayerHolder {
    private var controller: CreditsDetailViewModel? = null
    private val _active = mutableStateOf(false)

    val active: Boolean get() = _active.value

    private fun ensureController(): CreditsDetailViewModel {
        return controller ?: CreditsDetailViewModel(
            BillingRepositoryImpl(AppServices.billingRepository)
        ).also { controller = it }
    }

    /**
     * Each read may create the view model, so reading flow or events alone is enough to bring it
     * into existence.
     */
    val flow: StateFlow<CreditsDetailState> get() = ensureController().state
    val events: SharedFlow<DisplayError> get() = ensureController().effects

    fun activate() {
        val c = ensureController()
        c.dispatch(CreditsEvent.ReconcileOnOpen)
        _active.value = true
    }

    fun loadMore() = ensureController().dispatch(CreditsEvent.LoadMore)

    fun retrySelected() = ensureController().dispatch(CreditsEvent.RetrySelected)

    fun selectDirection(direction: CreditType) = ensureController().dispatch(CreditsEvent.SelectDirection(direction))

    fun refreshSelected() {
        // Uses only an existing view model: with none, nothing is dispatched and none is created.
        controller?.dispatch(CreditsEvent.RefreshSelected)
    }

    fun deactivate() { _active.value = false }

    /** Releases the controller, drops it and resets the active state. */
    fun release() {
        controller?.onCleared()
        controller = null
        _active.value = false
    }

    fun close() = release()
}
