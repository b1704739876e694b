package app.profile2

import app.download.CoverPrefetcher

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a first visible lazy index to the last sorted item at or before it. lazyIndex 4, 5, 6 with
 * value 5 gives 1. None gives 0.
 */
internal class ScrollIndexEmitter(
    val prefetcher: CoverPrefetcher, val items: List<MineScrollItem>, val sortedItems: List<MineScrollItem>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val centerSortedIndex = sortedItems.indexOfLast { it.lazyIndex <= value }
            .coerceAtLeast(0)
        prefetcher.prefetchAround(items, centerSortedIndex)
    }
}
