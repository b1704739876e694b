package app.profile2

import androidx.compose.foundation.pager.PagerState

import wj.m0_2

internal class PagerScrollToPage(private val pagerState: PagerState, private val page: Int) {
    suspend operator fun invoke(scope: m0_2) {
        // Suspends until the scroll animation finishes or the calling coroutine is cancelled.
        pagerState.animateScrollToPage(page)
    }
}
