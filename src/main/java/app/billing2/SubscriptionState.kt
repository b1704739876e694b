package app.billing2

/** The lifecycle bucket a subscription falls into; see [SubscriptionStatusClassifier]. */
enum class SubscriptionState {
    ACTIVE_RENEWING,
    ACTIVE_CANCELED,
    EXPIRED,
    OTHER,
}
