/*
 * Keeps prefetches running only for the batches of twelve items around the visible index. Each
 * batch stores the cancel handle that prefetch returns, and batches that leave the range or change
 * content are cancelled.
 */
package app.download

internal class CoverPrefetcher(private val prefetch: (List<ProfileCoverPrefetchItem>) -> () -> Unit) {
    private val batches = LinkedHashMap<Int, Batch>()
    private data class Batch(val items: List<ProfileCoverPrefetchItem>, val cancel: () -> Unit)

    fun cancelAll() {
        batches.values.forEach { batch -> batch.cancel() }
        batches.clear()
    }

    fun prefetchAround(items: List<ProfileCoverPrefetchItem?>, visibleIndex: Int) {
        if (items.isEmpty()) {
            cancelAll()
            return
        }
        // coerceIn needs a non-empty range, hence the early return. Example: 40 items at
        // visibleIndex 30 give focus batch 2 and targets 1..3.
        val focusBatch = visibleIndex.coerceIn(items.indices) / BATCH_SIZE
        val targetBatches = (focusBatch - 1).coerceAtLeast(0)..
            (focusBatch + 1).coerceAtMost(items.lastIndex / BATCH_SIZE)
        batches.keys.filterNot { index -> index in targetBatches }
            .forEach { index -> batches.remove(index)?.cancel?.invoke() }
        targetBatches.forEach { index ->
            val batch = items
                .subList(index * BATCH_SIZE, minOf(items.size, (index + 1) * BATCH_SIZE))
                .filterNotNull()
                .filter { item -> item.pixels > 0 }
            // Data-class equality keeps an unchanged batch running; a changed batch restarts, and
            // an empty one stays absent.
            if (batches[index]?.items != batch) {
                batches.remove(index)?.cancel?.invoke()
                if (batch.isNotEmpty()) batches[index] = Batch(batch, prefetch(batch))
            }
        }
    }

    private companion object { const val BATCH_SIZE = 12 }
}
