/*
 * Hides the sheet, deactivates the player holder, then runs the callback, strictly in that order.
 */
package app.profile.ui

import androidx.compose.material3.SheetState
import app.download.PlayerHolder

private class HideSheetThenCallback(
    private val sheetState: SheetState,
    private val playerHolder: PlayerHolder,
    private val callback: () -> Unit,
) {
    suspend operator fun invoke() { sheetState.hide(); playerHolder.deactivate(); callback() }
}
