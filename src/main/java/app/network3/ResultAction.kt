package app.network3

/** What the security service decides for a response. */
enum class ResultAction {
    PassThrough,
    Retry,
    Timeout,
    Fail,
}
