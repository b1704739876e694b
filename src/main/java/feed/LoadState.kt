package feed

/** Load state of a feed section: loading, showing content, empty, or failed (network or other). */
enum class LoadState {
    LOADING,
    CONTENT,
    EMPTY,
    NETWORK_ERROR,
    ERROR
}
