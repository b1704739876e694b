package billing

import app.billing2.OrderManagementPage
import app.share.result.Result2

/** The order-history endpoint, paged by an opaque next-page token. */
interface OrderApi {
    suspend fun fetchOrderHistory(nextToken: String?, limit: Int): Result2<OrderManagementPage>
}
