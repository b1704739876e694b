package app.billing2

/**
 * Result of a daily credits grant: whether it was granted, the points and the activity code.
 */
public data class DailyCreditsGrant(
    val granted: Boolean,
    val points: Long,
    val activityCode: String,
)
