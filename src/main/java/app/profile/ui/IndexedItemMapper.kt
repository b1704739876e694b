/*
 * Adapts a two-argument transform to an index-only function by looking up items[index] first.
 */
package app.profile.ui

private class IndexedItemMapper(
    private val transform: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return transform.invoke(index, items[index]) }
}
