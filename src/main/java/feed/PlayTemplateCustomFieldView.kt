package feed

import kotlinx.serialization.Serializable

/** 播放模板配置中的单个自定义字段。 */
@Serializable
data class PlayTemplateCustomFieldView(
    val name: String = "",
    val content: String = ""
)
