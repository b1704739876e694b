/*
 * Turns an index into the function applied to that list element.
 */
package app.profile2

private class ListMapLambdaB(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = function(list.get(index))
}
