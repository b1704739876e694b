package app.playback

class ItemAccessor(
    private val items: List<QueueSheetItem>,
) : (Int) -> Any? {
    // Content type for a row: the index is checked against the list, the type is always null.
    override fun invoke(index: Int): Any? {
        items[index]
        // With null for every index, all rows share one content type and can reuse each other's
        // compositions.
        return null
    }
}
