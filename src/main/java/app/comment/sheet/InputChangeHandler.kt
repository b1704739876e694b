/*
 * A text-change callback that runs onDismiss before it forwards the new text to onTextChanged.
 */
package app.comment.sheet

internal class InputChangeHandler(
    private val onDismiss: () -> Unit,
    private val onTextChanged: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(text: String) {
        onDismiss()
        onTextChanged(text)
    }
}
