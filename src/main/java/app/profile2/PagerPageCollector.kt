/*
 * Collects pager page changes and keeps the header position of the lists for the settled page and
 * the new page in step. Nothing happens while the user store is loading or when the page equals
 * the settled page.
 */
package app.profile2

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.flow.FlowCollector

private class PagerPageCollector(
    private val appShell: AppShell,
    private val pagerState: PagerState,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onPageSettled(value)
    }

    private fun onPageSettled(page: Int) {
        if (appShell.userStore.loading) return
        val settledPage = pagerState.settledPage
        // ProfileTabs.get throws for an index out of range.
        if (page == settledPage) return
        val settledState = appShell.userStore.listStateFor(tab = ProfileTabs.get(settledPage))
        val newState = appShell.userStore.listStateFor(tab = ProfileTabs.get(page))
        // Keep the header position in sync between the settled page and the new one.
        if (settledState.firstVisibleItemIndex == 0) {
            // If the settled list sits at offset 120 on item 0, the new list is asked for item 0
            // at offset 120.
            newState.requestScrollToItem(
                index = 0,
                scrollOffset = settledState.firstVisibleItemScrollOffset,
            )
        } else if (newState.firstVisibleItemIndex == 0) {
            // Otherwise the settled list has scrolled past its first item, so a new list at the
            // top skips to item 1.
            newState.requestScrollToItem(1, 0)
        }
    }
}
