/*
 * One colored text span, which may carry a localization key instead of literal text.
 */
package app.billing2

data class MembershipBenefitTextSegment(
    val text: String,
    val colorHex: String,
    val localizationKey: String?,
)
