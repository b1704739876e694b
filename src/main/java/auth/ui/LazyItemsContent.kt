package auth.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import app.devicephone.Country
import kotlinx.coroutines.CoroutineScope

/**
 * Holds country list and selection state to provide items content for LazyColumn.
 *
 * @param countries List of countries to display
 * @param selected Currently selected country
 * @param scope Coroutine scope for sheet operations
 * @param sheetState State of the bottom sheet
 * @param onSelect Callback when a country is selected
 * @see androidx.compose.foundation.lazy.LazyColumn
 * @see Country
 */
class LazyItemsContent(
    private val countries: List<Country>,
    private val selected: Country,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onSelect: (Country) -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the list scope and must be below countries.size.
        val country = countries[index]
        // Selection compares ISO codes, not instances, so an equal country from another list still
        // highlights. Each tap builds a new callback that captures this row's country.
        otpCountryRow(
            country = country,
            selected = country.code == selected.code,
            onClick = { HideSheetCallback(scope, sheetState, onSelect, country).launchHide() },
        )
    }
}
