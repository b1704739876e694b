/*
 * Result of a purchase of one plan through a channel; optional transaction fields default to null,
 * and isStoreFinalized defaults to true.
 */
package app.billing2

data class PurchaseConfirmation(
    val channel: PurchaseChannel,
    val planCode: String,
    val orderId: String,
    val transactionId: String? = null,
    val originalTransactionId: String? = null,
    val productType: String? = null,
    val purchaseAction: String? = null,
    val replacementMode: String? = null,
    val isStoreFinalized: Boolean = true,
)
