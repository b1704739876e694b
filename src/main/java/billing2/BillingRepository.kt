package billing2

import app.billing2.OrderManagementPage
import app.share.result.Result2

/** The order-management data: pages of the purchase history and cancelling a subscription. */
interface BillingRepository {
    /** A page of at most [limit] entries; a null [cursor] asks for the first page. */
    suspend fun fetchPage(
        cursor: String?,
        limit: Int,
    ): Result2<OrderManagementPage>

    /** True when the server accepted the cancellation. */
    suspend fun cancelSubscription(subscriptionBizId: String): Result2<Boolean>
}
