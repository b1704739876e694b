/*
 * A dialog button whose style defaults to Secondary, and onSelect runs when the button is chosen.
 */
package dialog

data class HHDialogAction(
    val id: String,
    val title: String,
    val style: DialogButtonStyle = DialogButtonStyle.Secondary,
    val onSelect: () -> Unit
)
