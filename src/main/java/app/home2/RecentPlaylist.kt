package app.home2

/** A playlist the home page lists among the recent ones. */
data class RecentPlaylist(
    val id: String,
    val title: String,
    val coverUrl: String?,
)
