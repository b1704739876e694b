/*
 * Pairs a catalog failure reason with a retry flag that defaults to true.
 */
package billing

data class BillingCatalogFailure(
    val reason: BillingCatalogFailureReason,
    val isRetryable: Boolean = true
)
