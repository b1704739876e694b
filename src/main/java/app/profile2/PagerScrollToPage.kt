/*
 * Animates a pager to a fixed page, suspending until the scroll completes.
 */
package app.profile2

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

internal class PagerScrollToPage(private val pagerState: PagerState, private val page: Int) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(page)
    }
}
