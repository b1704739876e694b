/*
 * Summarizes a business type's credit totals by source, with per-category breakdowns.
 */
package app.billing2

public data class CreditsOverview(
    val businessType: String,
    val totalPoints: Long,
    val subscriptionCredits: Long,
    val rechargeCredits: Long,
    val freeCredits: Long,
    val categories: List<CreditsCategory>,
)
