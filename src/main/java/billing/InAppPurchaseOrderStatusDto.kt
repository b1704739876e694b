/*
 * Decodes a serialized in-app purchase order status and maps it field by field onto the app-level
 * InAppPurchaseOrderStatus through toRecord.
 */
package billing

import app.billing2.InAppPurchaseOrderStatus
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to zero or an empty string instead of
 * failing.
 */
@Serializable
data class InAppPurchaseOrderStatusDto(
    val inAppPurchaseNo: String = "",
    val userId: Long = 0,
    val planCode: String = "",
    val inAppPurchaseChannel: String = "",
    val channelInAppPurchaseNo: String = "",
    val amount: Long = 0,
    val currency: String = "",
    val status: String = "",
    val inAppPurchaseTime: Long = 0,
    val gmtCreate: Long = 0,
) {
    /**
     * Named arguments tie each value to its same-named field, whatever the constructor's order.
     */
    fun toRecord() = InAppPurchaseOrderStatus(
        inAppPurchaseNo = inAppPurchaseNo,
        userId = userId,
        planCode = planCode,
        inAppPurchaseChannel = inAppPurchaseChannel,
        channelInAppPurchaseNo = channelInAppPurchaseNo,
        amount = amount,
        currency = currency,
        status = status,
        inAppPurchaseTime = inAppPurchaseTime,
        gmtCreate = gmtCreate,
    )
}
