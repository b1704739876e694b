package community

/** What the report sheet asks [SelectionStore] to do. */
sealed interface SelectionIntent {
    /** Selects the reason [code], or clears it when already selected. */
    data class Toggle(val code: String) : SelectionIntent

    /** Replaces the free-text detail with [text]. */
    data class Search(val text: String) : SelectionIntent

    /** Sends the report with the localized [selections]. */
    data class Submit(val selections: List<ReportSelection>) : SelectionIntent
}
