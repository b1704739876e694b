/*
 * Animates the pager to the page at the selected category's position in the list, doing nothing if
 * the category is absent.
 */
package app.explore

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToTrackAction(
    private val categories: List<String>,
    private val selectedCategory: String,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) : () -> Unit {
    override fun invoke() {
        val pageIndex = categories.indexOf(selectedCategory)
        if (pageIndex >= 0) {
            // animateScrollToPage suspends, so invoke launches it and returns at once.
            scope.launch {
                pagerState.animateScrollToPage(pageIndex)
            }
        }
    }
}
