package app.profile

import kotlinx.serialization.Serializable

/**
 * 更新歌曲响应
 *
 * @property songId 歌曲 ID
 * @property updated 是否已更新
 */
@Serializable
data class UpdateSongData(
    val songId: String = "",
    val updated: Boolean = false
)
