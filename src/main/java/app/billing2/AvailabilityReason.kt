package app.billing2

/** Why a purchase is unavailable, in the order the checks run. */
enum class AvailabilityReason {
    SdkNotShipped,
    RemoteGateOff,
    CategoryGateOff,
}
