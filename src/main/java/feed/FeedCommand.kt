package feed

/** A change applied to the recommendation feed from outside. */
sealed interface FeedCommand {
    /** The item with this content id was removed and leaves the list. */
    data class ItemRemoved(val id: String) : FeedCommand
}
