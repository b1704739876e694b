package app.billing2

/**
 * Google Play 购买所需的平台参数。
 */
data class GooglePlayPurchaseSpec(
    val productType: String,
    val basePlanId: String?,
    val obfuscatedAccountId: String,
    val purchaseAction: String,
    val oldPurchaseToken: String?,
    val replacementMode: String?,
) : PlatformParameters
