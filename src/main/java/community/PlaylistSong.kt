/*
 * Models a song entry in a community playlist and works out from its flags and resource fields
 * whether it is a placeholder or can be played.
 */
package community

/**
 * 社区歌单中的歌曲条目。
 */
data class PlaylistSong(
    val songId: String,
    val title: String,
    val authorId: String?,
    val artist: String,
    val artistAvatarUrl: String?,
    val coverUrl: String?,
    val audioUrl: String?,
    val durationMs: Long?,
    val liked: Boolean,
    val disliked: Boolean,
    val visible: Boolean?,
    val addedAt: String?,
    val playCount: Int,
    val likeCount: Int,
    /** 在「喜欢的歌单」里标记为不可用 */
    val unavailableInLikedList: Boolean = false,
) {
    /** 是否为「不可播放占位」：已标记不可用，或不可见且没有任何资源信息 */
    val isUnavailable: Boolean
        get() = unavailableInLikedList || (
            visible == false &&
                coverUrl.isNullOrBlank() &&
                audioUrl.isNullOrBlank() &&
                durationMs == null &&
                authorId == null &&
                artistAvatarUrl == null
            )

    /**
     * Playable needs an available entry with a non-blank audio URL, e.g. visible null and blank
     * audioUrl is not unavailable yet still not playable.
     */
    val isPlayable: Boolean
        get() = !isUnavailable && !audioUrl.isNullOrBlank()
}
