package billing

import app.billing2.DailyCreditsGrant
import kotlinx.serialization.Serializable

/**
 * Missing fields decode as an ungranted, zero-point grant.
 */
@Serializable
data class DailyCreditsGrantDto(
    val granted: Boolean = false,
    val points: Long = 0,
    val activityCode: String = "",
) {
    fun toDomain() = DailyCreditsGrant(granted, points, activityCode)
}
