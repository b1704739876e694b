/*
 * Function object whose every call runs navigateBack on the captured back stack and onBack
 * callback.
 */
package app.navigation

import androidx.compose.runtime.snapshots.SnapshotStateList

private class NavigateBackRef(
    private val backStack: SnapshotStateList<Route>,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = navigateBack(backStack, onBack)
}
