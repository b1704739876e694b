/*
 * Plain value pairing a source key and queue entries with an optional current content id.
 */
package app.home2

internal data class AndroidRecommendationPlaybackSnapshot(
    val sourceKey: String?,
    val queue: List<AndroidRecommendationQueueEntry>,
    val currentContentId: String?,
)
