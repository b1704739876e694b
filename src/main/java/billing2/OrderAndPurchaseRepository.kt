package billing2

import billing.InAppPurchaseApi2
import billing.OrderApi

/**
 * Forwards both queries unchanged: orders come from orderApi, purchases from inAppPurchaseApi.
 */
class OrderAndPurchaseRepository(
    private val orderApi    : OrderApi,
    private val inAppPurchaseApi: InAppPurchaseApi2
) : BillingRepository {
    override suspend fun queryOrders(cursor: String?, pageSize: Int) = orderApi.fetchOrderHistory(cursor, pageSize)
    override suspend fun queryPurchases(cursor: String?)  = inAppPurchaseApi.fetchPurchases(cursor)
}
