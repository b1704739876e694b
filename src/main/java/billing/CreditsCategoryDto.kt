/*
 * Serializable credits-category record, mapped one-to-one into the domain CreditsCategory type.
 */
package billing

import app.billing2.CreditsCategory
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when fields are absent, giving an empty code and zero values.
 */
@Serializable
internal data class CreditsCategoryDto(
    val activityCode: String = "",
    val points: Long = 0L,
    val earliestExpireTime: Long = 0L,
) {
    fun toDomain(): CreditsCategory = CreditsCategory(
        activityCode = activityCode,
        points = points,
        earliestExpireTime = earliestExpireTime,
    )
}
