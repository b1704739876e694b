/*
 * Shows a muted search hint before caller-supplied composable content whenever the shared text
 * state is empty, reading that state on each recomposition.
 */
package auth.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.resources.ResourceIds
import app.design.BrandColors2

/**
 * Single-responsibility: when query is empty, show the search hint before the inner content.
 */
class EmptyHintContent(
    private val state: MutableState<String>,
) {
    @Composable
    fun renderContent(inner: @Composable () -> Unit) {
        if (state.value.isEmpty()) {
            Text(
                stringResource(ResourceIds.countrySearchHint),
                color = BrandColors2.DarkColors.textMuted,
                fontSize = 17.sp,
            )
        }
        // Runs in both cases, so the hint comes before the inner content rather than replacing it.
        inner()
    }
}
