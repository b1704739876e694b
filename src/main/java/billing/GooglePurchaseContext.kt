/*
 * Describes one purchase attempt as serializable data: user, plan, product, action, token hashes
 * and creation time.
 */
package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded data uses the fixed serial name and the payNo key, not the Kotlin names.
 */
@Serializable
@SerialName("com.fenridor.music.billing.data.GooglePurchaseContext")
data class GooglePurchaseContext(
    val userId: String,
    val planCode: String,
    @SerialName("payNo") val inAppPurchaseNo: String?,
    val productId: String,
    val basePlanId: String?,
    val productType: String,
    val purchaseAction: String,
    val oldPurchaseTokenHash: String?,
    val replacementMode: String?,
    val purchaseTokenHash: String?,
    val createdAtEpochMillis: Long,
    val obfuscatedAccountIdHash: String? = null
)
