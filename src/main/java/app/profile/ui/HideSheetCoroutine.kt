/*
 * Hides the sheet, suspending until that finishes, and only then deactivates the player holder.
 */
package app.profile.ui

import androidx.compose.material3.SheetState
import app.download.PlayerHolder

private class HideSheetCoroutine(
    private val sheetState: SheetState,
    private val playerHolder: PlayerHolder,
) {
    suspend operator fun invoke() { sheetState.hide(); playerHolder.deactivate() }
}
