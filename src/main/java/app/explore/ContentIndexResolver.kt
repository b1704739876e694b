/*
 * Picks between two optional strings by a flag, and maps ids to a list position by trying the
 * target id, then the current id, then a fallback.
 */
package app.explore

object ContentIndexResolver {
    fun pick(firstValue: String?, preferFirst: Boolean, secondValue: String?): String? {
        return if (preferFirst) firstValue else secondValue
    }

    fun resolveIndex(
        contentIds: List<String>,
        targetId: String?,
        currentId: String?,
        fallbackIndex: Int
    ): Int {
        if (contentIds.isEmpty()) return 0
        val targetIndex = targetId
            ?.let(contentIds::indexOf)
            ?.takeIf { it >= 0 }
        val currentIndex = currentId
            ?.let(contentIds::indexOf)
            ?.takeIf { it >= 0 }
        return targetIndex
            ?: currentIndex
            ?: fallbackIndex.coerceIn(contentIds.indices)
    }
}
