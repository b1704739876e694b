package app.list

import app.share.result.DisplayError

/** State of the load-more footer: idle, loading the next page, at the end, or failed. */
sealed interface PlaylistChoice {
    data object Idle : PlaylistChoice

    data object Loading : PlaylistChoice

    data object End : PlaylistChoice

    data class Error(val error: DisplayError) : PlaylistChoice
}
