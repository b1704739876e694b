/*
 * A suspend step that runs action only when isSet is false.
 */
package app.comment.sheet

internal class InvokeIfNotSet(
    private val isSet: Boolean,
    private val action: () -> Unit
) {
    suspend operator fun invoke() {
        if (!isSet) action()
    }
}
