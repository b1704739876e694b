/*
 * Reads items[index], so a bad index throws, then always returns null.
 */
package app.profile2

internal class ItemTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
