package billing2

/** The kind of a credits-history record, derived from its event type and activity. */
enum class CreditRecordType {
    EXPIRED,
    DAILY_FREE,
    OPERATION_ACTIVITY,
    LEGACY_SUBSCRIPTION_SETTLEMENT,
    MUSIC_GENERATION,
    OTHER,
}
