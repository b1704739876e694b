/*
 * Holds one fetched page of comments with its total count and next-page cursor.
 */
package app.comments

data class CachedCommentPage(
    val count: Int,
    val comments: List<AppComment>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
