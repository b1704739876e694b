/*
 * A toast request in which differing revision values make otherwise equal requests unequal.
 */
package dialog

data class HHToastRequest(
    val revision: Long,
    val message: String,
    val accessibilityIdentifier: String,
    val placement: ToastPlacement,
    val showsProgress: Boolean
)
