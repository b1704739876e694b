package community

/**
 * One chosen report reason: its [code] (a [ReportReason] name) and the localized [label] shown
 * to the user.
 */
data class ReportSelection(
    val code: String,
    val label: String,
)
