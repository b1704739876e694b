package app.billing2

/** A product as a payment provider's store describes it. */
data class ProductInfo(
    val productId: String,
)
