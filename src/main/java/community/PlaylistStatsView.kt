package community

import kotlinx.serialization.Serializable

/**
 * 统计数据。缺字段时由 Json 默认值兜底，向下兼容。
 */
@Serializable
data class PlaylistStatsView(
    val playCount: Int = 0,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val shareCount: Int = 0,
    val remixCount: Int = 0,
    val reuseCount: Int = 0,
)
