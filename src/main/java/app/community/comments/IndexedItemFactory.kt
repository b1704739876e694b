/*
 * Turns an index into content by passing that index and its list item to content.
 */
package app.community.comments

class IndexedItemFactory<T>(
    private val content: (Int, T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return content(index, items[index])
    }
}
