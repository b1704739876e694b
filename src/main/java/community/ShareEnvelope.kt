package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分享接口的外层响应。 */
@Serializable
@SerialName("com.fenridor.music.community.ShareEnvelope")
internal data class ShareEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: ShareDto? = null,
)
