/*
 * Function object that forwards each call to navigateBack, with the captured back stack and onBack
 * callback.
 */
package app.navigation

import androidx.compose.runtime.snapshots.SnapshotStateList

private class NavigateBackCopyRef(
    private val backStack: SnapshotStateList<Route>,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = navigateBack(backStack, onBack)
}
