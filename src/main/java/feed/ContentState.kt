package feed

/** Outcome of loading a feed section: content, empty, or failed (network or other). */
enum class ContentState {
    CONTENT,
    EMPTY,
    NETWORK_ERROR,
    ERROR
}
