/*
 * One benefit row: id, icon, a required first line and an optional second line.
 */
package app.billing2

data class MembershipBenefitItem(
    val id: String,
    val icon: MembershipBenefitIcon,
    val firstLine: BenefitTextLine,
    val secondLine: BenefitTextLine?,
)
