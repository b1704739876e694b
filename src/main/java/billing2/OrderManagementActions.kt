/*
 * Turns screen callbacks into view-model calls; handlers other than retry wrap their action in an
 * OrderManagementIntent for dispatch, and state and events are read from the view model once, at
 * construction.
 */
package billing2

import app.navigation.Route

/** Exposes the view model's state and events and forwards screen interactions to it. */
class OrderManagementActions(private val viewModel: OrderManagementViewModel) {
    val state = viewModel.state
    val events = viewModel.events

    fun onRefresh() {
        viewModel.dispatch(OrderManagementIntent.Refresh)
    }

    fun onLoadMore() {
        viewModel.dispatch(OrderManagementIntent.LoadMore)
    }

    fun onRetry() {
        // Retry calls the view model directly, not through an intent.
        viewModel.retry()
    }

    fun onDismissError() {
        viewModel.dispatch(OrderManagementIntent.DismissError)
    }

    fun onBack() {
        viewModel.dispatch(OrderManagementIntent.Back)
    }

    fun onNavigate(direction: Route) {
        viewModel.dispatch(OrderManagementIntent.Navigate(direction))
    }
}
