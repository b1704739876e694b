/*
 * Identifies a store product by its id and product type.
 */
package app.billing2

data class StoreProductQuery(
    val productId: String,
    val productType: String,
)
