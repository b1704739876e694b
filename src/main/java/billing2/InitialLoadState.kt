package billing2

/** Progress of the billing hub's first load (catalog and account together). */
enum class InitialLoadState {
    NOT_STARTED,
    LOADING,
    SUCCEEDED,
    RETRY_PENDING,
}
