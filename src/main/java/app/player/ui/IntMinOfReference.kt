/*
 * A function object that returns the smaller of two ints.
 */
package app.player.ui

private data object IntMinOfReference : (Int, Int) -> Int {
    override fun invoke(first: Int, second: Int): Int = minOf(first, second)
}
