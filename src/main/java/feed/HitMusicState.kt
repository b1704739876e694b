/*
 * Immutable snapshot of a song list with categories, the selected category, loading and load-more
 * flags, and a paging cursor.
 */
package feed

data class HitMusicState(
    val songs: List<SongDetail> = emptyList(),
    val categories: List<String> = emptyList(),
    val selectedCategory: String? = null,
    val status: ContentState? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadMoreFailed: Boolean = false,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
) {
}
