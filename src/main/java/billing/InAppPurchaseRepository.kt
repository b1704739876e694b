package billing

import app.billing2.InAppPurchaseOrderStatus
import app.billing2.InAppPurchasePlan
import app.billing2.PlanType
import app.share.result.Result2

/** Reads of the in-app purchase API: plans, order status, orders, and cancelling a subscription. */
interface InAppPurchaseRepository {
    /** A null category asks for every plan. */
    suspend fun getPlans(category: PlanType?): Result2<List<InAppPurchasePlan>>

    suspend fun getOrderStatus(inAppPurchaseNo: String): Result2<InAppPurchaseOrderStatus>

    suspend fun getOrders(offset: Int, size: Int): Result2<List<InAppPurchaseOrderStatus>>

    suspend fun cancelSubscription(subscriptionBizId: String): Result2<Boolean>
}
