package billing2

/** Load state of a billing list: not started, loading, showing content, empty, or failed. */
enum class LoadState {
    IDLE,
    LOADING,
    CONTENT,
    EMPTY,
    FAILED
}
