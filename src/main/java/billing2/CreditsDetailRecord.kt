/*
 * Immutable credit entry: ids, kind, raw and display count, and creation and expiry milliseconds.
 */
package billing2

data class CreditsDetailRecord(
    val id: Long,
    val stableId: String,
    val kind: CreditRecordType,
    val count: Int,
    val displayCount: String,
    val expiresAtMillis: Long,
    val createdAtMillis: Long,
)
