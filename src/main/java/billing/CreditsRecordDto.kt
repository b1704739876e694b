/*
 * Decodes a serialized credits record and turns it into the app-level CreditsRecord, copying each
 * of the ten fields by name.
 */
package billing

import app.billing2.CreditsRecord
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, with zero or an empty
 * string in its place.
 */
@Serializable
data class CreditsRecordDto(
    val id: Long = 0,
    val businessType: String = "",
    val eventType: String = "",
    val activityCode: String = "",
    val requestId: String = "",
    val count: Int = 0,
    val displayCount: String = "",
    val expireTime: Long = 0,
    val extInfo: String = "",
    val gmtCreate: Long = 0,
) {
    fun toRecord() = CreditsRecord(
        id = id,
        businessType = businessType,
        eventType = eventType,
        activityCode = activityCode,
        requestId = requestId,
        count = count,
        displayCount = displayCount,
        expireTime = expireTime,
        extInfo = extInfo,
        gmtCreate = gmtCreate,
    )
}
