package song.content

/** Creator of a song's content. */
data class SongContentCreator(
    val userId: String?,
    val nickname: String?,
    val avatarUrl: String?,
)
