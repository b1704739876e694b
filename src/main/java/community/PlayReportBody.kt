package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 播放上报的请求体；[source] 与 [deviceId] 均为必填字段。
 */
@Serializable
@SerialName("com.example.music.community.PlayReportBody")
internal data class PlayReportBody(
    val source: String,
    val deviceId: String,
)
