/*
 * Moves the template pager by direction pages from its settled page, waits for it to settle, then
 * calls onFailure with null on success or a message otherwise.
 */
package app.profile2

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import app.lyrics.editor.PagerMath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import music.create.CreationHomeTemplate

private suspend fun CoroutineScope.pagerScrollSuspend(
    pagerState: PagerState,
    direction: Int,
    templates: List<CreationHomeTemplate>,
    onFailure: (String?) -> Unit,
) {
    try {
        // Long arithmetic keeps settledPage + direction from overflowing before the clamp; settled
        // 0 with direction -1 stays on 0, and zero pages makes coerceIn throw into the catch.
        val targetPage = (pagerState.settledPage.toLong() + direction)
            .coerceIn(0L, (pagerState.pageCount - 1).toLong()).toInt()
        // Computed before scrolling, so the later check compares wrapped template indices rather
        // than raw pages.
        val expectedIndex = PagerMath.wrapPageIndex(targetPage, templates.size)
        pagerState.scrollToPage(targetPage)
        // Suspends until the pager has stopped scrolling on the target page.
        snapshotFlow { pagerState.isPageSettled(targetPage, templates) }.first { it }
        val actualIndex = PagerMath.wrapPageIndex(pagerState.settledPage, templates.size)
        onFailure(if (actualIndex == expectedIndex) null else "Template page did not settle")
    } catch (e: Exception) {
        // Any exception, including cancellation during the wait, is reported as a message instead
        // of being rethrown.
        onFailure(e.message ?: "Template paging interrupted")
    }
}

/**
 * Settled only when scrolling has stopped and settledPage equals the target after
 * PagerMath.wrapPageIndex.
 */
private fun PagerState.isPageSettled(targetPage: Int, templates: List<CreationHomeTemplate>): Boolean =
    !isScrollInProgress &&
        PagerMath.wrapPageIndex(settledPage, templates.size) == PagerMath.wrapPageIndex(targetPage, templates.size)
