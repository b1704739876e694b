package app.profile2

import androidx.compose.runtime.State

/** How the Mine page orders a tab's songs: as the cards come, or newest first. */
enum class SortOrder {
    CardOrder,
    DateDescending,
}

/** Reads the sort order currently held by state. */
internal fun <T : SortOrder?> readSortOrder2(state: State<T>): T = state.value
