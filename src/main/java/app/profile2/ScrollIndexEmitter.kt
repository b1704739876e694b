package app.profile2

import app.download.CoverPrefetcher
import app.download.ProfileCoverPrefetchItem

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.flow.FlowCollector

/**
 * Each cover is prefetched at [pixels], the side of a grid cell; an item without a cover is null.
 *
 * Maps a first visible lazy index to the last sorted item at or before it. lazyIndex 4, 5, 6 with
 * value 5 gives 1. None gives 0.
 */
internal class ScrollIndexEmitter(
    val prefetcher: CoverPrefetcher, val items: List<MineScrollItem>, val sortedItems: List<MineScrollItem>,
    val pixels: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val centerSortedIndex = sortedItems.indexOfLast { it.lazyIndex <= value }
            .coerceAtLeast(0)
        prefetcher.prefetchAround(items.map { item -> item.image?.let { ProfileCoverPrefetchItem(it, pixels) } }, centerSortedIndex)
    }
}
