package billing

import app.billing2.AppPaymentOrder
import app.billing2.SubscriptionPaymentOrder
import app.share.result.Result2

/** Creates payment orders: a new subscription, a subscription upgrade, or a one-off app payment. */
interface InAppPurchaseGateway {
    suspend fun createSubscription(planCode: String): Result2<SubscriptionPaymentOrder>

    suspend fun upgradeSubscription(targetPlanCode: String): Result2<SubscriptionPaymentOrder>

    suspend fun createAppPayment(planCode: String): Result2<AppPaymentOrder>
}
