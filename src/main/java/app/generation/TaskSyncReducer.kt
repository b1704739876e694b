/*
 * Folds one server response into the tracked active ids, the finished ids and the visible task
 * list, ordered newest first.
 */
package app.generation

import music.create.MyGeneration

object TaskSyncReducer {
    data class Result(
        val activeIds: Set<String>,
        val terminalIds: Set<String>,
        val visibleTasks: List<MyGeneration>
    )

    fun reduce(
        previousActiveIds: Set<String>,
        returned: List<MyGeneration>,
        previousVisibleTasks: List<MyGeneration>
    ): Result {
        val terminalIds = returned.filter { it.isFinished }.mapTo(LinkedHashSet()) { it.generationId }
        val returnedActiveIds = returned.filter { it.isActive }.mapTo(LinkedHashSet()) { it.generationId }
        val mergedMap = LinkedHashMap<String, MyGeneration>()
        previousVisibleTasks.filter { it.isActive || it.isFailed }.forEach { mergedMap[it.generationId] = it }
        /**
         * A returned task that is neither active nor failed removes its entry; tasks not returned
         * at all stay as they were.
         */
        returned.forEach { remote ->
            if (remote.isActive || remote.isFailed) mergedMap[remote.generationId] = remote
            else mergedMap.remove(remote.generationId)
        }

        /**
         * Ids reported finished leave the active set, then ids reported active join it. Example:
         * previous {a, b}, with a finished and c active, gives {b, c}.
         */
        return Result(
            activeIds = (previousActiveIds - terminalIds) + returnedActiveIds,
            terminalIds = terminalIds,
            visibleTasks = mergedMap.values.sortedWith(VisibleTaskComparator())
        )
    }

    class VisibleTaskComparator : Comparator<MyGeneration> {
        override fun compare(a: MyGeneration, b: MyGeneration): Int =
            b.createdAtMs.compareTo(a.createdAtMs)
    }
}
