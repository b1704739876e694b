package app.download

/** Progress of the subscription hub's account refresh; a failed refresh waits for retryLoad(). */
enum class LoadState {
    NOT_STARTED,
    LOADING,
    SUCCEEDED,
    RETRY_PENDING,
}
