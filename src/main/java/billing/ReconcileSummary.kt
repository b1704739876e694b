/*
 * Immutable outcome of a reconcile pass: counts, flags and PlanType sets, all defaulting to zero,
 * false or empty.
 */
package billing

import app.billing2.PlanType

data class ReconcileSummary(
    val isPendingQuerySuccessful: Boolean = false,
    val pendingCount: Int = 0,
    val confirmedCount: Int = 0,
    val finalizedCount: Int = 0,
    val retainedCount: Int = 0,
    val skippedCount: Int = 0,
    val isEntitlementRefreshPending: Boolean = false,
    val retainedTransactionCategories: Set<PlanType> = emptySet(),
    val refreshPendingCategories: Set<PlanType> = emptySet(),
    val synchronizedCategories: Set<PlanType> = emptySet(),
)
