package community

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 上报接口的结果信封：`{success,code,message,data}`，各字段均可缺省；
 * 缺少 `success` 字段时 [success] 为 false。
 */
@Serializable
@SerialName("com.example.music.community.ReportEnvelope")
internal data class ReportEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: ReportResponse? = null,
)
