/*
 * Merges locally shown generation tasks with remotely discovered ones into a single list keyed by
 * generation id and ordered newest first.
 */
package app.generation

import music.create.MyGeneration

object TaskListMerger {
    
    fun mergeTasks(
        previousVisibleTasks: List<MyGeneration>,
        discovered: List<MyGeneration>,
        suppressedGenerationIds: Set<String>
    ): List<MyGeneration> {
        val mergedMap = LinkedHashMap<String, MyGeneration>()

        // Local tasks survive if failed, even when suppressed, or if active and not suppressed;
        // remote tasks must be active and not suppressed.
        previousVisibleTasks
            .filter {
                it.isFailed || (it.isActive && !suppressedGenerationIds.contains(it.generationId))
            }
            .forEach { mergedMap[it.generationId] = it }
            
        discovered
            .filter { it.isActive && !suppressedGenerationIds.contains(it.generationId) }
            .forEach { remote ->
                val localExisting = mergedMap[remote.generationId]
                // When both sides have the id, the local entry is kept and only its empty fields
                // are filled from remote: a blank prompt, a batchSize or createdAtMs of zero or
                // less, no songs, or a null submitMode. Example: local batchSize 0 and remote 2
                // gives 2.
                val displayMerged = if (localExisting != null) {
                    localExisting.copy(
                        prompt = localExisting.prompt.ifBlank { remote.prompt },
                        batchSize = localExisting.batchSize.takeIf { it > 0 } ?: remote.batchSize,
                        createdAtMs = localExisting.createdAtMs.takeIf { it > 0L } ?: remote.createdAtMs,
                        songs = localExisting.songs.ifEmpty { remote.songs },
                        submitMode = localExisting.submitMode ?: remote.submitMode
                    )
                } else {
                    remote
                }
                mergedMap[remote.generationId] = displayMerged
            }
            
        // sortedWith is stable, so tasks with equal createdAtMs keep map order, with previous
        // tasks ahead of newly discovered ones.
        return mergedMap.values.sortedWith(MergedTaskComparator())
    }

    class MergedTaskComparator : Comparator<MyGeneration> {
        override fun compare(a: MyGeneration, b: MyGeneration): Int {
            return b.createdAtMs.compareTo(a.createdAtMs)
        }
    }
}
