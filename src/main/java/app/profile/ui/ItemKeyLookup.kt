package app.profile.ui

/**
 * Reading items[index] means an out-of-range index throws rather than returning null.
 */
private class ItemKeyLookup(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Touches the item at the index; every item has the same (null) content type.
    override fun invoke(index: Int): Any? { items[index]; return null }
}
