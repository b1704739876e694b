package billing2

/**
 * Each UI callback forwards to the view model as one dispatched action or load call.
 */
class SubscriptionViewController(
    private val viewModel: OrderManagementViewModel
) {
    val uiState = viewModel.uiState
    fun onUnsubscribeClick(subscriptionBizId: String) = viewModel.dispatch(Action.ShowCancelDialog(subscriptionBizId))
    fun onHelpClick()     = viewModel.dispatch(Action.ShowHelpPage)
    fun onManageClick()   = viewModel.dispatch(Action.ShowCancelledPage)
    fun onRestoreClick()  = viewModel.dispatch(Action.RestoreSubscription)
    fun onCloseClick()    = viewModel.dispatch(Action.CloseCenter)
    fun onReload()        = viewModel.reload()
    suspend fun refresh() = viewModel.cancelCurrentSubscription()
}
