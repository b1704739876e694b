package app.playback2

/**
 * Class of the active network, as NetworkMeterState reads it.
 */
enum class MeteredPolicy {
    Unmetered,
    Metered,
    Offline,
}
