package app.billing2

/** One line of benefit text, made of colored segments in display order. */
data class BenefitTextLine(
    val segments: List<MembershipBenefitTextSegment>,
)
