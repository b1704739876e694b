/*
 * Pairs one home feed page with its resulting ContentState.
 */
package feed

data class HomeFeedOutcome(
    val page: HomeFeedPage,
    val status: ContentState,
)
