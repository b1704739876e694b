package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 歌曲展示数据。
 */
@Serializable
@SerialName("com.fenridor.music.create.SongDisplayData")
internal data class SongDisplayData(
    val songs: List<SongDisplayVO> = emptyList(),
)
