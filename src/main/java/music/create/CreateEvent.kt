package music.create

import app.share.result.DisplayError

/** One-shot events of the Create flow: [OpenResult] or [ErrorEvent]. */
sealed interface CreateEvent

/** An error to show to the user. */
data class ErrorEvent(val error: DisplayError) : CreateEvent
