/*
 * Holds one immutable snapshot of the order screen: loaded purchases, paging cursor, load flags
 * and any error.
 */
package billing2

import app.billing2.Purchase
import app.share.result.DisplayError

data class OrderManagementState(
    val items: List<Purchase> = emptyList(),
    val phase: LoadState = LoadState.IDLE,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val cancellingSubscriptionBizIds: Set<String> = emptySet(),
    val error: DisplayError? = null
)
