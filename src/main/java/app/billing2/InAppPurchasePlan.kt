/*
 * Immutable description of one purchasable plan: its price, currency and sales channel, plus store
 * product and base-plan ids that may be null.
 */
package app.billing2

data class InAppPurchasePlan(
    val planCode: String,
    val planName: String,
    val planCategory: String,
    val planType: String,
    val recurringInterval: String,
    val amount: Long,
    val currency: String,
    val inAppPurchaseChannel: String,
    val extInfo: String,
    val channelProductId: String?,
    val channelBasePlanId: String?,
    val priceSource: String,
    val isFree: Boolean,
)
