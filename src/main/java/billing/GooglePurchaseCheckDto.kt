package billing

import app.billing2.GooglePurchaseCheck
import app.network3.redactUrlsAndTokens
import kotlinx.serialization.Serializable

@Serializable
internal data class GooglePurchaseCheckDto(
    val purchasable: Boolean = false,
    val reasonCode: String? = null,
    val message: String? = null,
    val planCode: String = "",
    val productType: String = "",
    val productId: String = "",
    val basePlanId: String? = null,
    val obfuscatedAccountId: String? = null,
    val inAppPurchaseNo: String? = null,
    val purchaseAction: String? = null,
    val oldPurchaseToken: String? = null,
    val replacementMode: String? = null,
) {
    /**
     * The message goes through redactUrlsAndTokens and is then cut to at most 2048 characters, so
     * a 5000-character result keeps only its first 2048; the safe call skips the cut when
     * redaction returns null.
     */
    fun toDomain(): GooglePurchaseCheck = GooglePurchaseCheck(
        purchasable = purchasable,
        reasonCode = reasonCode,
        message = message.redactUrlsAndTokens()?.take(2048),
        planCode = planCode,
        productType = productType,
        productId = productId,
        basePlanId = basePlanId,
        obfuscatedAccountId = obfuscatedAccountId,
        inAppPurchaseNo = inAppPurchaseNo,
        purchaseAction = purchaseAction,
        oldPurchaseToken = oldPurchaseToken,
        replacementMode = replacementMode,
    )
}
