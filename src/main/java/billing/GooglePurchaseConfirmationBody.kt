/*
 * Carries a purchase token with an optional plan code and payment number for confirming a Google
 * purchase.
 */
package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
internal data class GooglePurchaseConfirmationBody(
    val planCode: String? = null,
    @SerialName("payNo")
    val inAppPurchaseNo: String? = null,
    val purchaseToken: String,
) {
    /**
     * A null or blank planCode or payNo is left out of the payload, while purchaseToken is always
     * written.
     */
    fun toPayload(): JsonObject = buildJsonObject {
        planCode?.takeIf { it.isNotBlank() }?.let { put("planCode", it) }
        inAppPurchaseNo?.takeIf { it.isNotBlank() }?.let { put("payNo", it) }
        put("purchaseToken", purchaseToken)
    }
}
