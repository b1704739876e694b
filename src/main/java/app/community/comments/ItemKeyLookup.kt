package app.community.comments

/**
 * An index out of range throws IndexOutOfBoundsException instead of returning null.
 */
class ItemKeyLookup<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Every item yields null; the lookup only checks that the index exists.
        items[index]
        return null
    }
}
