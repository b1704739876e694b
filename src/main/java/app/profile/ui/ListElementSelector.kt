/*
 * Maps an index to transform applied to that list element.
 */
package app.profile.ui

class ListElementSelector<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : Function1<Int, R> {
    override fun invoke(index: Int): R = transform(items[index])
}
