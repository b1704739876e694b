package app.explore

/** What [RecommendationTargetTracker.decide] says to do once the pager has settled. */
internal sealed interface RecommendationDecision {
    /** The pager settled on a different item than the one held, [contentId], by the user. */
    data class ScrollFailure(val contentId: String) : RecommendationDecision

    /** The pager settled back on the held item [contentId], which is kept. */
    data class KeepDecision(val contentId: String) : RecommendationDecision

    /** No target is held. */
    data object NoneDecision : RecommendationDecision

    /** A programmatic [target] is still held and should be scrolled to. */
    data class ExistingTargetDecision(val target: RecommendationProgrammaticTarget) : RecommendationDecision
}
