/*
 * Function that ignores its argument and always returns null.
 */
package app.profile2

private object NullResultLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
