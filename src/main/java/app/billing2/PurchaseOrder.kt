/*
 * Order for a product on a channel; planCode defaults to productId when omitted.
 */
package app.billing2

data class PurchaseOrder(
    val orderId: String,
    val productId: String,
    val channel: PurchaseChannel,
    val channelContent: String,
    val planCode: String = productId,
    val platformParameters: PlatformParameters? = null,
)
