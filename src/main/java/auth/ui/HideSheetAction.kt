/*
 * Hides a bottom sheet, then reports the country bound at construction to the selection callback.
 */
package auth.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import app.devicephone.Country

/**
 * Single-responsibility: hide the sheet and notify selection.
 */
class HideSheetAction(
    private val sheetState: SheetState,
    private val onSelect: (Country) -> Unit,
    private val country: Country,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    suspend operator fun invoke() {
        // Suspends until hiding ends, so selection is reported afterwards.
        sheetState.hide()
        onSelect(country)
    }
}
