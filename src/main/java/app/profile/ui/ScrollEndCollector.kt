package app.profile.ui

import billing2.OrderManagementState
import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the collected index comes within two items of the end.
private class ScrollEndCollector(
    private val state: OrderManagementState,
    private val onNearEnd: () -> Unit,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Null never triggers. With 10 items it fires from index 7; with none, any index
        // qualifies.
        if (value != null &&
            value >= state.items.lastIndex - 2 &&
            state.hasMore &&
            !state.isLoadingMore
        ) {
            onNearEnd()
        }
    }
}
