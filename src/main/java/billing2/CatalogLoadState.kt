package billing2

/** Progress of the plan catalog load; RETRY_PENDING means a later refresh loads it again. */
enum class CatalogLoadState {
    NOT_STARTED,
    LOADING,
    SUCCEEDED,
    RETRY_PENDING,
}
