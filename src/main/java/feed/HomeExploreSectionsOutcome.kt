/*
 * Bundles four home explore sections, each with its own ContentState, and folds those states into
 * one overall state.
 */
package feed

data class HomeExploreSectionsOutcome(
    val rankBanners: List<Any>,
    val operationsBanners: List<Any>,
    val rankStatus: ContentState,
    val sceneCards: List<Any>,
    val sceneStatus: ContentState,
    val feed: HomeFeedPage,
    val feedStatus: ContentState,
    val popularTemplates: List<PopularTemplate>,
    val popularStatus: ContentState,
) {
    val overallStatus: ContentState
        get() = when {
            // Priority order is CONTENT, then NETWORK_ERROR, then ERROR. For example, the states
            // CONTENT, ERROR, EMPTY and NETWORK_ERROR resolve to CONTENT.
            ContentState.CONTENT in listOf(rankStatus, sceneStatus, feedStatus, popularStatus) ->
                ContentState.CONTENT
            ContentState.NETWORK_ERROR in listOf(
                rankStatus,
                sceneStatus,
                feedStatus,
                popularStatus,
            ) -> ContentState.NETWORK_ERROR
            // Reached only when no section is CONTENT or NETWORK_ERROR.
            ContentState.ERROR in listOf(
                rankStatus,
                sceneStatus,
                feedStatus,
                popularStatus,
            ) -> ContentState.ERROR
            else -> ContentState.EMPTY
        }
}
