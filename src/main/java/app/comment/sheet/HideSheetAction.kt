/*
 * Closes the sheet, then clears expanded, calls onHidden, and finally calls onDone with an empty
 * lambda.
 */
package app.comment.sheet

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class HideSheetAction(
    private val sheetState: SheetState,
    private val onHidden: () -> Unit,
    private val onDone: (() -> Unit) -> Unit,
    private val expanded: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        // hide suspends until the sheet is hidden; if it is cancelled, the later steps never run.
        sheetState.hide()
        expanded.value = false
        onHidden()
        onDone {}
    }
}
