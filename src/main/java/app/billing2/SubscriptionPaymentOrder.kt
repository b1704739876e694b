/*
 * Subscription payment order: in-app purchase number, web and app payment URLs, channel sub id.
 */
package app.billing2

public data class SubscriptionPaymentOrder(
    val inAppPurchaseNo: String,
    val paymentUrl: String,
    val appPaymentUrl: String,
    val channelSubId: String,
)
