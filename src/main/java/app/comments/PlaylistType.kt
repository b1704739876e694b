package app.comments

/**
 * How a playlist page is presented: a standard playlist, or one opened from a recommended slot.
 */
enum class PlaylistType {
    Standard,
    Recommendation,
}
