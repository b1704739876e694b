package dialog

/** Load state of a page section: loading, showing content, empty, or failed (network or other). */
enum class LoadState {
    Loading,
    Content,
    Empty,
    NetworkError,
    Error
}
