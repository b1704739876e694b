/*
 * Tracks one pending settle target and the last accepted content id, so confirmations for a
 * different id than the pending one are refused. issueToken records a new target, confirm accepts
 * and clears it, tryReserve accepts but keeps it, and prune forgets ids that left the known set.
 */
package app.home2

internal class PendingContentTracker(
    currentContentId: String? = null,
) {
    private var nextGeneration = 0L
    private var currentContentId: String? = currentContentId
    private var pending: HomeRecommendationSettleTarget? = null

    fun issueToken(contentId: String): HomeRecommendationSettleTarget {
        // The counter starts at 0, so the first token carries generation 1 and each later token a
        // higher one.
        nextGeneration += 1L
        currentContentId = contentId
        return HomeRecommendationSettleTarget(contentId, nextGeneration).also { pending = it }
    }

    fun clearPending() {
        pending = null
    }

    // 没有待确认目标或目标一致时确认，并清除待确认目标。
    fun confirm(contentId: String): Boolean {
        val currentPending = pending
        if (currentPending != null && currentPending.contentId != contentId) return false
        currentContentId = contentId
        pending = null
        return true
    }

    // 与 confirm 相同的校验，但保留待确认目标。
    fun tryReserve(contentId: String): Boolean {
        val currentPending = pending
        // Unlike confirm, a pending target whose contentId is null accepts any id here.
        if (currentPending != null && currentPending.contentId != null && currentPending.contentId != contentId) {
            return false
        }
        currentContentId = contentId
        return true
    }

    fun prune(contentIds: Set<String>) {
        // A null pending also reaches this assignment, which leaves it null.
        if (pending?.contentId !in contentIds) pending = null
        if (currentContentId !in contentIds) currentContentId = null
    }
}
