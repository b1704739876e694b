/*
 * Holds the order id, token hash and product type for one purchase.
 */
package app.billing2

data class GooglePurchaseConfirmation(
    val inAppPurchaseNo: String?,
    val googleOrderId: String,
    val purchaseTokenHash: String,
    val planCode: String?,
    val productType: String,
)
