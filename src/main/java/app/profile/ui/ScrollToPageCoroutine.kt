/*
 * Jumps a pager to a page without animation, then reports null to onResult on success or a message
 * on cancellation.
 */
package app.profile.ui

import androidx.compose.foundation.pager.PagerState
import java.util.concurrent.CancellationException

private suspend fun scrollToPageCoroutine(
    state: PagerState,
    page: Int,
    onResult: (String?) -> Unit,
) {
    try {
        state.scrollToPage(page)
        onResult(null)
    } catch (e: CancellationException) {
        onResult("Scroll interrupted")
        // Rethrowing keeps cancellation propagating to the calling coroutine.
        throw e
    }
}
