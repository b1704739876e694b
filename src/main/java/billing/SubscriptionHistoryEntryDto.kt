package billing

import app.billing2.SubscriptionHistoryEntry
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes to 0, false or an empty
 * string.
 */
@Serializable
data class SubscriptionHistoryEntryDto(
    val id: Long = 0,
    val planCode: String = "",
    val planName: String = "",
    val tier: String = "",
    val durationType: String = "",
    val startTime: Long = 0,
    val endTime: Long = 0,
    val nextPeriodInAppPurchaseTime: Long = 0,
    val status: String = "",
    val cancellable: Boolean = false,
) {
    /**
     * Copies each field by name, with no conversion.
     */
    fun toItem() = SubscriptionHistoryEntry(
        id = id,
        planCode = planCode,
        planName = planName,
        tier = tier,
        durationType = durationType,
        startTime = startTime,
        endTime = endTime,
        nextPeriodInAppPurchaseTime = nextPeriodInAppPurchaseTime,
        status = status,
        cancellable = cancellable,
    )
}
