package app.playback2

/**
 * What happens past the ends of a queue: wrap round, or hold on the last track.
 */
enum class Boundary {
    Circular,
    FiniteHoldLast,
}
