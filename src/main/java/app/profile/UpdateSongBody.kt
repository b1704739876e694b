package app.profile

import kotlinx.serialization.Serializable

/**
 * 更新歌曲请求体
 *
 * @property songId 歌曲 ID
 * @property title 新标题
 */
@Serializable
data class UpdateSongBody(
    val songId: String,
    val title: String
)
