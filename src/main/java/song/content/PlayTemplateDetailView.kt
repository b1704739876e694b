/*
 * Serializable template detail; toDetail turns it into a PlayTemplateDetail and rejects entries
 * without an id.
 */
package song.content

import kotlinx.serialization.Serializable

@Serializable
data class PlayTemplateDetailView(
    val templateBizId: String = "",
    val templateType: String = "",
    val templateConfig: PlayTemplateConfigView? = null,
) {
    fun toDetail(): PlayTemplateDetail? {
        // An id of "  " trims to empty, so toDetail returns null; a missing templateConfig becomes
        // a default PlayTemplateConfig().
        val cleanTemplateBizId = templateBizId.trim().takeIf { value -> value.isNotEmpty() } ?: return null
        return PlayTemplateDetail(
            templateBizId = cleanTemplateBizId,
            templateType = templateType.trim(),
            templateConfig = templateConfig?.toConfig() ?: PlayTemplateConfig(),
        )
    }
}
