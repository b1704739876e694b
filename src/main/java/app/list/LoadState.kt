package app.list

import app.share.result.DisplayError

/** Phase of a list's first page: loading, ready with items, empty, or failed. */
sealed interface LoadState {
    data object Loading : LoadState

    data object Ready : LoadState

    data object Empty : LoadState

    /** The first page failed for lack of network. */
    data class NetworkError(val error: DisplayError) : LoadState

    /** The first page failed for any other reason. */
    data class Error(val error: DisplayError) : LoadState
}
