/*
 * Binds one queue item to a click callback, calling onClick(item) when invoked.
 */
package app.playback

internal class ItemClickAction(
    private val onClick: (QueueSheetItem) -> Unit,
    private val item: QueueSheetItem,
) : () -> Unit {
    override fun invoke() {
        onClick(item)
    }
}
