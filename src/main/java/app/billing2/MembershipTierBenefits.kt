/*
 * Describes a membership tier: monthly credits, song and concurrent-task estimates with accent hex
 * colours, an optional priority label, benefit lists and annual discount badge settings.
 */
package app.billing2

public data class MembershipTierBenefits(
    val monthlyCredits: Long,
    val estimatedSongs: Int,
    val estimatedSongsAccentHex: String,
    val maxConcurrentTasks: Int,
    val concurrentTasksAccentHex: String,
    val priorityLabel: String? = null,
    val offerBenefits: List<MembershipOfferBenefitItem>,
    val benefits: List<MembershipBenefitItem>,
    val annualDiscountBadgeVisible: Boolean = true,
    val annualDiscountBadgeLabel: String? = null,
)
