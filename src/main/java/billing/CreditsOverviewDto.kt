/*
 * A serializable response model in which every field has a default, so JSON that leaves a field
 * out still decodes, to an empty string, zero or an empty list.
 */
package billing

import app.billing2.CreditsOverview
import kotlinx.serialization.Serializable

@Serializable
internal data class CreditsOverviewDto(
    val businessType: String = "",
    val totalPoints: Long = 0,
    val subscriptionCredits: Long = 0,
    val rechargeCredits: Long = 0,
    val freeCredits: Long = 0,
    val categories: List<CreditsCategoryDto> = emptyList(),
) {
    /**
     * Copies fields one to one, and each category converts itself.
     */
    fun toDomain(): CreditsOverview {
        return CreditsOverview(
            businessType = businessType,
            totalPoints = totalPoints,
            subscriptionCredits = subscriptionCredits,
            rechargeCredits = rechargeCredits,
            freeCredits = freeCredits,
            categories = categories.map { it.toDomain() },
        )
    }
}
