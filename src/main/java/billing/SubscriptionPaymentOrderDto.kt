/*
 * Carries a subscription payment order's number, payment links and channel subscription id from
 * the response into the domain SubscriptionPaymentOrder.
 */
package billing

import app.billing2.SubscriptionPaymentOrder
import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as "".
 */
@Serializable
data class SubscriptionPaymentOrderDto(
    val inAppPurchaseNo: String = "",
    val paymentUrl: String = "",
    val appPaymentUrl: String = "",
    val channelSubId: String = "",
) {
    /**
     * Copies the four fields unchanged, so a missing field arrives as an empty string rather than
     * null.
     */
    fun toDomain(): SubscriptionPaymentOrder = SubscriptionPaymentOrder(
        inAppPurchaseNo = inAppPurchaseNo,
        paymentUrl = paymentUrl,
        appPaymentUrl = appPaymentUrl,
        channelSubId = channelSubId,
    )
}
