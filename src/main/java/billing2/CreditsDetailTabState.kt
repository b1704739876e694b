/*
 * Holds one immutable snapshot of a paged credits-detail list, with its load phase, paging offset,
 * flags and any displayable error.
 */
package billing2

import app.share.result.DisplayError

data class CreditsDetailTabState(
    val records: List<CreditsDetailRecord> = emptyList(),
    val phase: LoadState = LoadState.IDLE,
    val offset: Int = 0,
    val hasMore: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isDirty: Boolean = false,
    val error: DisplayError? = null,
)
