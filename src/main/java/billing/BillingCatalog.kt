package billing

/**
 * Each plan list has its own failure, so one list can load while the other fails.
 */
data class BillingCatalog(
    val membershipPlans: List<MembershipPlan> = emptyList(),
    val creditsPlans: List<CreditsPlan> = emptyList(),
    val membershipFailure: BillingCatalogFailure? = null,
    val creditsFailure: BillingCatalogFailure? = null
)
