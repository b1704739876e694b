/*
 * Immutable snapshot of one user's membership: tier and expiry, the current plan and its status,
 * and the next renewal's time, amount, currency and channel.
 */
package app.billing2

data class MemberOverview(
    val userId: Long,
    val tier: String,
    val expireAt: Long,
    val currentPlanCode: String,
    val currentPlanName: String,
    val currentSubStatus: String,
    val nextPeriodInAppPurchaseTime: Long,
    val autoRenew: Boolean,
    val cancellable: Boolean,
    val renewalAmount: Long,
    val renewalCurrency: String,
    val renewalInAppPurchaseChannel: String,
    val durationType: String,
)
