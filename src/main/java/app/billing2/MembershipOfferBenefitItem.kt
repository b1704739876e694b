/*
 * Pairs a membership offer benefit's id with its display text line.
 */
package app.billing2

public data class MembershipOfferBenefitItem(
    val id: String,
    val line: BenefitTextLine,
)
