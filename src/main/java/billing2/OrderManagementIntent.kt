package billing2

/** What the order-management screen asks its view model to do. */
sealed interface OrderManagementIntent {
    data object LoadFirstPage : OrderManagementIntent

    data object Refresh : OrderManagementIntent

    data object LoadMore : OrderManagementIntent

    data object Retry : OrderManagementIntent

    data class Subscribe(val subscriptionBizId: String) : OrderManagementIntent
}
