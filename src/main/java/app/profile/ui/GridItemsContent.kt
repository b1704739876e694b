/*
 * Emits one lazy-list row per purchase and picks a subscription card or a credits card by its
 * type. Tapping cancel on a subscription only stores it in selectedState.
 */
package app.profile.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import app.billing2.ChannelAllowlist
import app.billing2.Purchase.CreditsPurchase
import app.billing2.Purchase
import app.billing2.Purchase.Subscription
import billing2.OrderManagementState

internal fun LazyListScope.gridItemsContent(
    purchases: List<Purchase>,
    state: OrderManagementState,
    channels: ChannelAllowlist,
    selectedState: MutableState<Subscription?>,
) {
    // Rows are keyed by purchase id, so ids must be unique in the list. A subscription card shows
    // as busy while its business id is in the cancelling set.
    items(
        items = purchases,
        key = Purchase::id,
    ) { item ->
        when (item) {
            is Subscription ->
                SubscriptionOrderCard(
                    subscription = item,
                    isBusy = item.subscriptionBizId in state.cancellingSubscriptionBizIds,
                    channelAllowlist = channels,
                    onCancel = {
                        selectedState.value = item
                    },
                )
            is CreditsPurchase -> CreditsOrderCard(item)
        }
    }
}
