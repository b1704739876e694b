/*
 * A suspend step that runs action only when count is above zero.
 */
package app.comment.sheet

internal class InvokeIfPositive(
    private val count: Int,
    private val action: () -> Unit
) {
    suspend operator fun invoke() {
        if (count > 0) action()
    }
}
