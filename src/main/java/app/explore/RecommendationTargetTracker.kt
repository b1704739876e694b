/*
 * Holds at most one programmatic scroll target and a counter that rises each time a target is
 * created or a decision clears it. decide compares a requested id with the current one,
 * getOrCreateTarget reuses the held target for the same id, and releasing clears it only when
 * given an equal target, meaning the same id and generation.
 */
package app.explore

internal class RecommendationTargetTracker {
    private var target: RecommendationProgrammaticTarget? = null
    private var generation = 0L

    val temporaryTarget: RecommendationProgrammaticTarget?
        get() = target

    fun decide(
        targetContentId: String?,
        currentContentId: String?,
        keepTargetOnCurrentMatch: Boolean
    ): RecommendationDecision {
        // For example, target "b" with current "a" bumps the counter, drops any held target and
        // yields ScrollFailure("b").
        if (targetContentId != null && targetContentId != currentContentId) {
            generation += 1L
            target = null
            return RecommendationDecision.ScrollFailure(targetContentId)
        }
        // This branch is reached only when the target is null or equals current, so it fires only
        // on a non-null match.
        if (keepTargetOnCurrentMatch && targetContentId == currentContentId && targetContentId != null) {
            generation += 1L
            target = null
            return RecommendationDecision.KeepDecision(targetContentId)
        }
        val current = target
        return if (current == null) {
            RecommendationDecision.NoneDecision
        } else {
            RecommendationDecision.ExistingTargetDecision(current)
        }
    }

    fun getOrCreateTarget(contentId: String): RecommendationProgrammaticTarget {
        val current = target
        // The same id returns the held object with its old generation, and a different id gets a
        // fresh one.
        if (current != null && current.contentId == contentId) return current
        generation += 1L
        return RecommendationProgrammaticTarget(contentId, generation).also { target = it }
    }

    fun releaseTarget(temporaryTarget: RecommendationProgrammaticTarget) {
        if (target == temporaryTarget) {
            target = null
        }
    }

    fun discardTarget(target: RecommendationProgrammaticTarget) {
        releaseTarget(target)
    }
}
