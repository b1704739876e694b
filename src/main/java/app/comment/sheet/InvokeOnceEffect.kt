/*
 * Wraps a plain block as a suspend call that runs it with no condition.
 */
package app.comment.sheet

internal class InvokeOnceEffect(private val block: () -> Unit) {
    suspend operator fun invoke() {
        block()
    }
}
