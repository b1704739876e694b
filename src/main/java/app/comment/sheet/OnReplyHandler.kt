/*
 * A reply callback that runs onDismiss first, then forwards the target and root comment ids to
 * onReply.
 */
package app.comment.sheet

internal class OnReplyHandler(
    private val onDismiss: () -> Unit,
    private val onReply: (String, String) -> Unit
) : (String, String) -> Unit {
    override fun invoke(targetId: String, rootCommentId: String) {
        onDismiss()
        onReply(targetId, rootCommentId)
    }
}
