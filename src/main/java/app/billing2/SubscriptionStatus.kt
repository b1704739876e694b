package app.billing2

/** A subscription's business status as reported by the server; unknown codes map to [UNKNOWN]. */
enum class SubscriptionStatus {
    RUNNING,
    QUEUED,
    CANCELING,
    CANCELED,
    EXPIRED,
    DEFERRED,
    UNKNOWN,
}
