/*
 * Maps an index to the function's result for that list element.
 */
package app.profile2

private class ListMapLambda(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = function(list.get(index))
}
