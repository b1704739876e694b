package feed

import kotlinx.serialization.Serializable

/**
 * One page of the feed.
 *
 * [tabs] are the available feed tags.
 * [currentTag] echoes the tag that was applied, if any.
 * [appliedTags] is the list of tags applied to this request.
 */
@Serializable
data class FeedView(
    val items: List<SongView> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val tabs: List<String> = emptyList(),
    val currentTag: String? = null,
    val appliedTags: List<String> = emptyList(),
) {
    /**
     * An empty companion lets extension functions be declared on FeedView.Companion.
     */
    companion object
}
