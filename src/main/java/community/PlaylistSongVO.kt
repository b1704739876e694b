package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull

/**
 * 歌单里的一首歌。
 *
 * 接口把歌曲所需字段都打平成了一个轻量 VO，附带打平后的 [author]（昵称 + 头像）和 [stats]。
 */
@Serializable
@SerialName("com.fenridor.music.community.PlaylistSongVO")
internal data class PlaylistSongVO(
    val songId: String = "",
    val title: String? = null,
    val coverUrl: String? = null,
    val audioUrl: String? = null,
    val durationMs: Long = 0L,
    val author: PlaylistAuthorView? = null,
    val stats: PlaylistStatsView? = null,
    val pinned: Boolean = false,
    val liked: Boolean? = null,
    val disliked: Boolean = false,
    val addedAt: String? = null,
    val visible: Boolean? = null,
) {
    /** 投影成 [PlaylistSong]；空白字段转为 null，作者名缺省为"未知"。 */
    fun toPlaylistSong(): PlaylistSong = PlaylistSong(
        songId = songId,
        title = title.orEmpty(),
        authorId = author?.userId?.contentOrNull?.takeIf { it.isNotBlank() },
        artist = author?.nickname?.takeIf { it.isNotBlank() } ?: "未知",
        artistAvatarUrl = author?.avatarUrl?.takeIf { it.isNotBlank() },
        coverUrl = coverUrl?.takeIf { it.isNotBlank() },
        audioUrl = audioUrl?.takeIf { it.isNotBlank() },
        durationMs = durationMs.takeIf { it > 0L },
        liked = liked ?: false,
        disliked = disliked,
        visible = visible,
        addedAt = addedAt?.takeIf { it.isNotBlank() },
        playCount = stats?.playCount ?: 0,
        likeCount = stats?.likeCount ?: 0,
    )
}
