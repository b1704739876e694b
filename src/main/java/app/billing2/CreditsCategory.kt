/*
 * Holds one credits category: its activity code, point balance and earliest expiry.
 */
package app.billing2

public data class CreditsCategory(
    val activityCode: String,
    val points: Long,
    val earliestExpireTime: Long,
)
