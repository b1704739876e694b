/*
 * One credits ledger entry: event, activity, request, count, expiry, extra info, creation time.
 */
package app.billing2

public data class CreditsRecord(
    val id: Long,
    val businessType: String,
    val eventType: String,
    val activityCode: String,
    val requestId: String,
    val count: Int,
    val displayCount: String,
    val expireTime: Long,
    val extInfo: String,
    val gmtCreate: Long,
)
