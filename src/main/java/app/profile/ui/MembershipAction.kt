/*
 * Groups an icon, a label, a test tag and a click callback.
 */
package app.profile.ui

data class MembershipAction(
    val icon: Int,
    val label: Int,
    val testTag: String,
    val onClick: () -> Unit,
)
