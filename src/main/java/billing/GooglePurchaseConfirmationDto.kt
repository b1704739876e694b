/*
 * Decodes a Google purchase confirmation and copies it field by field into the domain type.
 */
package billing

import app.billing2.GooglePurchaseConfirmation
import kotlinx.serialization.Serializable

@Serializable
internal data class GooglePurchaseConfirmationDto(
    val inAppPurchaseNo: String? = null,
    val googleOrderId: String = "",
    val purchaseTokenHash: String = "",
    val planCode: String? = null,
    val productType: String = "",
) {
    /**
     * Absent fields arrive as defaults: empty strings, or null for purchase number and plan.
     */
    fun toDomain(): GooglePurchaseConfirmation = GooglePurchaseConfirmation(
        inAppPurchaseNo = inAppPurchaseNo,
        googleOrderId = googleOrderId,
        purchaseTokenHash = purchaseTokenHash,
        planCode = planCode,
        productType = productType,
    )
}
