package feed

/**
 * A song as the feed shows it, mapped from [SongView]; blank optional texts are null.
 */
data class SongDetail(
    val songId: String,
    val title: String,
    val authorNickname: String,
    val authorUserId: String? = null,
    val coverUrl: String? = null,
    val audioUrl: String? = null,
    val durationMs: Long = 0,
    val likeCount: Int = 0,
    val playCount: Int = 0,
    val commentCount: Int = 0,
    val liked: Boolean = false,
    val subtitle: String? = null,
    val styleShort: String? = null,
    val authorAccountId: String? = null,
    val authorAvatarUrl: String? = null,
    val disliked: Boolean = false,
    val shareCount: Int? = null,
    val remixCount: Int? = null,
    val reuseCount: Int? = null,
) {
    /** The id the feed keys items by: the song id. */
    val contentId: String
        get() = songId

    val id: String
        get() = songId

    /** The author's user id, as checked against blocked users. */
    val authorId: String?
        get() = authorUserId

    /** The author's account id, used when no user id is known. */
    val userId: String?
        get() = authorAccountId

    fun primaryKey(): String? = authorUserId

    fun fallbackKey(): String? = authorAccountId
}
