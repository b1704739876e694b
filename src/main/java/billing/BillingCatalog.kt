/*
 * Carries membership and credits plan lists, each with its own nullable load failure.
 */
package billing

import app.billing2.BillingPlan

data class BillingCatalog(
    val membershipPlans: List<BillingPlan> = emptyList(),
    val creditsPlans: List<BillingPlan> = emptyList(),
    val membershipFailure: BillingCatalogFailure? = null,
    val creditsFailure: BillingCatalogFailure? = null
)
