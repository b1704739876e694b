/*
 * Exposes the view model's state and maps each screen callback to a single view model call, mostly
 * dispatching an OrderManagementIntent, with close and refresh calling view model methods
 * directly.
 */
package billing2

class SubscriptionViewController(
    private val viewModel: OrderManagementViewModel
) {
    val uiState = viewModel.state
    fun onUnsubscribeClick(subscriptionBizId: String) = viewModel.dispatch(OrderManagementIntent.Subscribe(subscriptionBizId))
    fun onManageClick()   = viewModel.dispatch(OrderManagementIntent.Refresh)
    fun onRestoreClick()  = viewModel.dispatch(OrderManagementIntent.LoadFirstPage)
    fun onCloseClick()    = viewModel.onCleared()
    fun onReload()        = viewModel.dispatch(OrderManagementIntent.Retry)
    fun loadMore()        = viewModel.dispatch(OrderManagementIntent.LoadMore)
    suspend fun refresh() = viewModel.cancelCurrentSubscription()
}
