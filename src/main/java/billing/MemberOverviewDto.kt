package billing

import app.billing2.MemberOverview
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes to 0, false or an empty
 * string.
 */
@Serializable
data class MemberOverviewDto(
    val userId: Long = 0,
    val tier: String = "",
    val expireAt: Long = 0,
    val currentPlanCode: String = "",
    val currentPlanName: String = "",
    val currentSubStatus: String = "",
    val nextPeriodInAppPurchaseTime: Long = 0,
    val autoRenew: Boolean = false,
    val cancellable: Boolean = false,
    val renewalAmount: Long = 0,
    val renewalCurrency: String = "",
    val renewalInAppPurchaseChannel: String = "",
    val durationType: String = "",
) {
    /**
     * Copies each field by name with no conversion or check, so a field added to either class must
     * also be added here.
     */
    fun toDomain() = MemberOverview(
        userId = userId,
        tier = tier,
        expireAt = expireAt,
        currentPlanCode = currentPlanCode,
        currentPlanName = currentPlanName,
        currentSubStatus = currentSubStatus,
        nextPeriodInAppPurchaseTime = nextPeriodInAppPurchaseTime,
        autoRenew = autoRenew,
        cancellable = cancellable,
        renewalAmount = renewalAmount,
        renewalCurrency = renewalCurrency,
        renewalInAppPurchaseChannel = renewalInAppPurchaseChannel,
        durationType = durationType,
    )
}
