/*
 * An item-click callback that runs onDismiss first, then passes the clicked moderation target to
 * onItemClick.
 */
package app.comment.sheet

internal class ItemClickHandler(
    private val onDismiss: () -> Unit,
    private val onItemClick: (CommentModerationTarget) -> Unit
) : (CommentModerationTarget) -> Unit {
    override fun invoke(item: CommentModerationTarget) {
        onDismiss()
        onItemClick(item)
    }
}
