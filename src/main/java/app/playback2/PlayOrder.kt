package app.playback2

/**
 * Whether a queue follows the user's shuffle setting or always plays in display order.
 */
enum class PlayOrder {
    RespectUserPreference,
    Ordered,
}
