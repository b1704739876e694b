/*
 * Scrolls the pager to a page, then has the profile editor scroll to the matching tab, and calls
 * onDone with null on success.
 */
package app.profile2

import androidx.compose.foundation.pager.PagerState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class ScrollToPageSuspendLambda(
    private val pagerState: PagerState,
    private val page: Int,
    private val appShell: AppShell,
    private val onDone: (String?) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            pagerState.scrollToPage(page)
            appShell.profileEditor.scrollToTab(ProfileTabs[page])
            onDone(null)
        } catch (e: CancellationException) {
            // If the coroutine is cancelled, onDone gets a message and the rethrow keeps it
            // cancelled. Other exceptions propagate without calling onDone.
            onDone("Scroll interrupted")
            throw e
        }
    }
}
