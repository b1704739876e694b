package feed

import kotlinx.serialization.Serializable

/**
 * 播放模板的展示模型。
 */
@Serializable
data class PlayTemplateView(
    val templateBizId: String = "",
    val templateType: String = "",
    val templateConfig: PlayTemplateConfigView? = null
)
