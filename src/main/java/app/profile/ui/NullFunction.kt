/*
 * A one-argument function that ignores its argument and returns null.
 */
package app.profile.ui

object NullFunction : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
