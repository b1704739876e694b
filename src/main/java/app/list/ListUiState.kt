package app.list

/** One snapshot of the list screen's state. */
data class ListUiState(
    val items: List<Any> = emptyList(),
    val phase: LoadState = LoadState.Loading,
    val loadMore: PlaylistChoice = PlaylistChoice.Idle,
    val isRefreshing: Boolean = false,
    val nextCursor: String? = null,
)
