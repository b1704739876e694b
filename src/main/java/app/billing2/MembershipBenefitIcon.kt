/*
 * Pairs a BenefitIconType with a free-form string value.
 */
package app.billing2

data class MembershipBenefitIcon(
    val type: BenefitIconType,
    val value: String,
)
