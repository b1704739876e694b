package billing

/**
 * Every field defaults to false, zero or empty, so the no-argument form reports nothing
 * reconciled.
 */
data class ReconcileSummary(
    val isPendingQuerySuccessful: Boolean = false,
    val pendingCount: Int = 0,
    val confirmedCount: Int = 0,
    val finalizedCount: Int = 0,
    val retainedCount: Int = 0,
    val skippedCount: Int = 0,
    val isEntitlementRefreshPending: Boolean = false,
    val retainedTransactionCategories: Set<String> = emptySet(),
    val refreshPendingCategories: Set<String> = emptySet(),
    val synchronizedCategories: Set<String> = emptySet(),
)
