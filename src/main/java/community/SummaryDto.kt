/*
 * Serializable summary whose toModel flattens nullable stats and comments into a
 * SongInteractionSummary, using zero, empty or false for absent values, while nextCursor stays
 * null.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
data class SummaryDto(
    val stats: StatsDto? = null,
    val comments: ListCommentsResponse? = null,
    val liked: Boolean = false,
    val disliked: Boolean = false
) {
    fun toModel(): SongInteractionSummary {
        // Converted once, so the four comment fields below share one result.
        val c = comments?.toUiModel()
        return SongInteractionSummary(
            playCount = stats?.playCount ?: 0,
            likeCount = stats?.likeCount ?: 0,
            commentCount = stats?.commentCount ?: 0,
            liked = liked,
            disliked = disliked,
            comments = c?.comments ?: emptyList(),
            commentTotalCount = c?.totalCount ?: 0,
            nextCursor = c?.nextCursor,
            hasMore = c?.hasMore ?: false
        )
    }
}
