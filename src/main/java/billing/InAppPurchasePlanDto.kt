package billing

import app.billing2.InAppPurchasePlan
import kotlinx.serialization.Serializable

@Serializable
data class InAppPurchasePlanDto(
    val planCode: String = "",
    val planName: String = "",
    val planCategory: String = "",
    val planType: String = "",
    val recurringInterval: String? = null,
    val amount: Long = 0,
    val currency: String = "",
    val inAppPurchaseChannel: String = "",
    val extInfo: String? = null,
    val channelProductId: String? = null,
    val channelBasePlanId: String? = null,
    val priceSource: String = "",
    val isFree: Boolean = false,
) {
    /**
     * recurringInterval and extInfo are nullable here but not in the domain, so null becomes an
     * empty string; the channel product and base plan ids stay nullable.
     */
    fun toDomain(): InAppPurchasePlan = InAppPurchasePlan(
        planCode = planCode,
        planName = planName,
        planCategory = planCategory,
        planType = planType,
        recurringInterval = recurringInterval.orEmpty(),
        amount = amount,
        currency = currency,
        inAppPurchaseChannel = inAppPurchaseChannel,
        extInfo = extInfo.orEmpty(),
        channelProductId = channelProductId,
        channelBasePlanId = channelBasePlanId,
        priceSource = priceSource,
        isFree = isFree,
    )
}
