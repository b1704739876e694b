/*
 * Turns a per-item content function into an index-only function by looking up comments[index].
 */
package app.comment.sheet

internal class IndexedItemMapper(
    private val itemContent: (Int, Comment) -> Any,
    private val comments: List<Comment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return itemContent(index, comments[index])
    }
}
