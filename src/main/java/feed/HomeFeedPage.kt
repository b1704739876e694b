package feed

/**
 * Songs and tabs hold untyped items; tabs and currentTag may be omitted.
 */
data class HomeFeedPage(
    val songs: List<Any>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val tabs: List<Any> = emptyList(),
    val currentTag: String? = null
)
