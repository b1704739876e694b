package app.profile

/** Playable queue and start index for playing from the user's songs. */
data class MySongPlaybackSelection(
    val songs: List<MySong>,
    val startIndex: Int,
)
