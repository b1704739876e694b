package community

/**
 * The outcome of deleting a comment: how many entries the server removed.
 */
data class DeleteCommentResult(
    val count: Int,
)
