/*
 * Renders one credit record row in a lazy list and, near the end of the loaded records, requests
 * the next page through a remembered LaunchCallbackCoroutine. That effect runs again when the
 * row's stable id or the selected direction changes.
 */
package app.profile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import app.billing2.CreditType
import billing2.CreditsDetailRecord
import billing2.CreditsDetailState
import billing2.CreditsDetailTabState

internal class CreditRowItemContent(
    private val items: List<CreditsDetailRecord>,
    private val tabState: CreditsDetailTabState,
    private val detailState: CreditsDetailState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // With 10 records, lastIndex is 9, so indices 7 to 9 trigger, but only while more pages
        // exist and none is loading.
        if (index >= tabState.records.lastIndex - 2 && tabState.hasMore && !tabState.isLoadingMore) {
            val stableId = item.stableId
            val selectedDirection = detailState.selectedDirection
            val callback = remember(onLoadMore) { LaunchCallbackCoroutine(onLoadMore) }
            LaunchedEffect(stableId, selectedDirection) { callback.invoke() }
        }
        CreditsRecordRow(
            record = item,
            key = "credit-row-slot:$index",
            showExpiry = detailState.selectedDirection != CreditType.EXPENSE,
        )
    }
}
