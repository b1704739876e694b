package feed

/**
 * 歌曲视图，可映射为 [SongDetail]。
 */
@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("com.fenridor.music.feed.SongView")
data class SongView(
    val songId: String = "",
    val title: String = "",
    val subtitle: String? = null,
    val prompt: String? = null,
    val coverUrl: String? = null,
    val audioUrl: String? = null,
    val durationMs: Long = 0,
    val author: AuthorView? = null,
    val stats: StatsView? = null,
    /** 当前用户是否点过赞。 */
    val liked: Boolean = false,
    /** 当前用户是否点过踩。 */
    val disliked: Boolean = false,
) {
    /** 映射为 [SongDetail]；空白文本字段映射为 null。 */
    fun toSongDetail(): SongDetail = SongDetail(
        songId = songId,
        title = title,
        authorNickname = author?.nickname.orEmpty(),
        authorUserId = author?.userId?.takeIf { it.isNotBlank() },
        coverUrl = coverUrl,
        audioUrl = audioUrl,
        durationMs = durationMs,
        likeCount = stats?.likeCount ?: 0,
        playCount = stats?.playCount ?: 0,
        commentCount = stats?.commentCount ?: 0,
        liked = liked,
        subtitle = subtitle?.trim()?.takeIf { it.isNotEmpty() },
        styleShort = prompt?.trim()?.takeIf { it.isNotEmpty() },
        authorAccountId = author?.userId?.trim()?.takeIf { it.isNotEmpty() },
        authorAvatarUrl = author?.avatarUrl?.trim()?.takeIf { it.isNotEmpty() },
        disliked = disliked,
        shareCount = stats?.shareCount,
        remixCount = stats?.remixCount,
        reuseCount = stats?.reuseCount
    )
}
