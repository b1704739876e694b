/*
 * Gives click handlers a non-suspending way to run the hide-then-select sequence in a new
 * coroutine on the given scope.
 */
package auth.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import app.devicephone.Country
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Single-responsibility: launch [HideSheetAction] on the country sheet scope.
 */
class HideSheetCallback(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onSelect: (Country) -> Unit,
    private val country: Country,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    fun launchHide() {
        // Returns at once; cancelling the scope can stop the hide and skip selection.
        scope.launch {
            HideSheetAction(
                sheetState = sheetState,
                onSelect = onSelect,
                country = country,
            ).invoke()
        }
    }
}
