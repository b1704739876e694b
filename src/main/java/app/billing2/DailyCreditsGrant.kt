package app.billing2

/**
 * Result of a daily credits grant: whether it was granted, the points and the activity code. The
 * no-argument form is an ungranted, zero-point grant.
 */
public data class DailyCreditsGrant(
    val granted: Boolean = false,
    val points: Long = 0,
    val activityCode: String = "",
)
