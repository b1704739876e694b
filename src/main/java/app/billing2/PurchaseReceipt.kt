/*
 * Wraps a raw receipt string from a channel; each other field is optional and defaults to null.
 */
package app.billing2

data class PurchaseReceipt(
    val channel: PurchaseChannel,
    val rawValue: String,
    val orderId: String? = null,
    val productId: String? = null,
    val transactionId: String? = null,
    val category: PlanType? = null,
    val productType: String? = null,
)
