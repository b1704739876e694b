/*
 * Returns transform of the list element at index; an out-of-range index throws.
 */
package app.profile.ui

class ListElementProjector<T, R>(
    private val transform: (T) -> R,
    private val items: List<T>,
) : Function1<Int, R> {
    override fun invoke(index: Int): R = transform(items[index])
}
