package app.download

import androidx.compose.runtime.mutableStateOf
import app.AppServices
import billing2.OrderManagementActions
import billing2.ViewModelFactory
import app.billing2.CreditType
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Creates its controller on first use. Call [release] to dispose of it.
 */
class PlayerHolder {
    private var controller: OrderManagementActions? = null
    private val _active = mutableStateOf(false)

    val active: Boolean get() = _active.value

    private fun ensureController(): OrderManagementActions {
        // The first call builds and caches the controller. After release, the next call builds a
        // fresh one.
        return controller ?: ViewModelFactory().create(
            AppServices.billingRepository
        ).also { controller = it }
    }

    /**
     * Reading flow or events also creates the controller.
     */
    val flow: StateFlow<*> get() = ensureController().state
    val events: SharedFlow<*> get() = ensureController().events

    fun activate() {
        val c = ensureController()
        c.onCancelSubscription()
        _active.value = true
    }

    fun reload() = ensureController().onLoadMore()

    fun play() = ensureController().onItemClicked()

    fun seek(direction: CreditType) = ensureController().onNavigate(direction)

    fun pause() {
        // Unlike the other actions, this never creates a controller and does nothing when none
        // exists.
        controller?.onRefresh()
    }

    fun deactivate() { _active.value = false }

    /** Releases the controller, drops it and resets the active state. */
    fun release() {
        controller?.release()
        controller = null
        _active.value = false
    }

    fun close() = release()
}
