/*
 * Feed events carry either newly appended songs, or a settled content id, index and next id.
 */
package feed

sealed interface FeedEvent {
    data class ItemsAppended(val items: List<SongDetail>) : FeedEvent

    data class Settled(
        val contentId: String,
        val index: Int,
        val nextContentId: String?,
    ) : FeedEvent
}
