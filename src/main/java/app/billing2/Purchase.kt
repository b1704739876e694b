/*
 * Defines the two transaction record kinds, credit pack and subscription, behind one sealed type
 * so a single list can hold both. Because the interface is sealed, a when over Purchase without
 * else must handle exactly these two kinds.
 */
package app.billing2

/**
 * 订单管理页统一展示的交易记录。
 */
sealed interface Purchase {
    /**
     * Shared by both kinds, so callers can read id and occurredAtMillis without checking which
     * kind a record is.
     */
    val id: String
    val occurredAtMillis: Long

    data class CreditsPurchase(
        override val id: String,
        override val occurredAtMillis: Long,
        val orderNo: String,
        val planCode: String,
        val creditsAmount: Long,
        val paidAmountMinor: Long,
        val currency: String,
        val inAppPurchaseChannel: String,
        val paidAtMillis: Long,
    ) : Purchase

    /**
     * Besides the paid order, it carries the next charge's time, amount, currency and credits, a
     * separate renewal channel and a cancellable flag.
     */
    data class Subscription(
        override val id: String,
        override val occurredAtMillis: Long,
        val subscriptionBizId: String,
        val orderNo: String,
        val planCode: String,
        val displayName: String,
        val durationType: String,
        val status: SubscriptionStatus,
        val paidAmountMinor: Long,
        val currency: String,
        val inAppPurchaseChannel: String,
        val paidAtMillis: Long,
        val effectiveAtMillis: Long,
        val expiresAtMillis: Long,
        val nextChargeAtMillis: Long,
        val nextChargeAmountMinor: Long,
        val nextChargeCurrency: String,
        val nextPeriodCredits: Long,
        val renewalInAppPurchaseChannel: String,
        val cancellable: Boolean,
    ) : Purchase
}
