/*
 * Turns a two-argument content lambda into a function of index alone.
 */
package app.profile2

internal class IndexedItemInvoker(
    private val content: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = content(index, items[index])
}
