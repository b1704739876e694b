package app.comments

/**
 * The comment or reply being answered: the target id, the root comment of its thread, and the
 * author name shown as "replying to".
 */
internal data class Renderer(
    val targetId: String,
    val rootCommentId: String,
    val author: String,
)
