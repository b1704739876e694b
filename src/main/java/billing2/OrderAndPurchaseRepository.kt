package billing2

import billing.InAppPurchaseRepository
import billing.OrderApi

/**
 * Forwards both calls unchanged: order pages come from orderApi, cancellation from inAppPurchaseApi.
 */
class OrderAndPurchaseRepository(
    private val orderApi    : OrderApi,
    private val inAppPurchaseApi: InAppPurchaseRepository
) : BillingRepository {
    override suspend fun fetchPage(cursor: String?, limit: Int) = orderApi.fetchOrderHistory(cursor, limit)
    override suspend fun cancelSubscription(subscriptionBizId: String) = inAppPurchaseApi.cancelSubscription(subscriptionBizId)
}
