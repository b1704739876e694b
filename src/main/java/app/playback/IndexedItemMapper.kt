/*
 * Applies transform to an index and the item at it; out-of-range indices throw.
 */
package app.playback

class IndexedItemMapper(
    private val transform: (Int, QueueSheetItem) -> Any?,
    private val items: List<QueueSheetItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(index, items[index])
}
