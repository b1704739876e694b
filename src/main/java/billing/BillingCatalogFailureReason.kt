package billing

/** Why a catalog list failed to load. */
enum class BillingCatalogFailureReason {
    /** The server lists paid plans, but the store offers none of their products. */
    STORE_PRODUCTS_UNAVAILABLE,
}
