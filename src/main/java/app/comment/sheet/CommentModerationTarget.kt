/*
 * Carries one comment's ids, author, and whether it may be reported or deleted.
 */
package app.comment.sheet

internal data class CommentModerationTarget(
    val id: String,
    val rootCommentId: String,
    val author: String,
    val canReport: Boolean,
    val canDelete: Boolean,
)
