/*
 * Plain value tying a queue entry's uid to its content id.
 */
package app.home2

internal data class AndroidRecommendationQueueEntry(
    val entryUid: Long,
    val contentId: String,
)
