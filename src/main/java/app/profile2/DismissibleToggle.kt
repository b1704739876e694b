/*
 * Calls onDismiss first, then hands onChanged to onToggle, which decides when to invoke it.
 */
package app.profile2

object DismissibleToggle {
    fun dismissAndToggle(
        onDismiss: () -> Unit,
        onToggle: (((Boolean) -> Unit) -> Unit),
        onChanged: (Boolean) -> Unit,
    ) {
        onDismiss()
        onToggle(onChanged)
    }
}
