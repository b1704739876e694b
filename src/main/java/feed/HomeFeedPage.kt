package feed

/**
 * Songs of one feed page with the available tabs; tabs and currentTag may be omitted.
 */
data class HomeFeedPage(
    val songs: List<SongDetail>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val tabs: List<String> = emptyList(),
    val currentTag: String? = null
)
