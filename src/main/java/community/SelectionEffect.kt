package community

import app.share.result.DisplayError

/** One-off outcomes [SelectionStore] emits to the report sheet. */
sealed interface SelectionEffect {
    /** The report was accepted. */
    data object ReportSubmitted : SelectionEffect

    /** The user was blocked and the report accepted. */
    data object UserBlocked : SelectionEffect

    /** The session is no longer valid. */
    data object Unauthorized : SelectionEffect

    /** The request failed with [error]. */
    data class ShowError(val error: DisplayError) : SelectionEffect
}
