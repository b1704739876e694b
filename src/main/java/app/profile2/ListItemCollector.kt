/*
 * Maps each emitted index to its banner's id and clicks it; out-of-range indices are silently
 * ignored through getOrNull.
 */
package app.profile2

import feed.OperationsBanner
import kotlinx.coroutines.flow.FlowCollector

private class ListItemCollector(
    private val items: List<OperationsBanner>,
    private val onClick: (String) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        items.getOrNull(value)?.let { onClick(it.id) }
    }
}
