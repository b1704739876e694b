/*
 * Pairs a purchasable flag, with an optional reason code and message, with the plan, product,
 * account and replacement fields for one purchase.
 */
package app.billing2

data class GooglePurchaseCheck(
    val purchasable: Boolean,
    val reasonCode: String?,
    val message: String?,
    val planCode: String,
    val productType: String,
    val productId: String,
    val basePlanId: String?,
    val obfuscatedAccountId: String?,
    val inAppPurchaseNo: String?,
    val purchaseAction: String?,
    val oldPurchaseToken: String?,
    val replacementMode: String?,
)
