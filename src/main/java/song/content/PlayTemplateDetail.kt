/*
 * Template detail built by PlayTemplateDetailView.toDetail, so templateBizId is trimmed and
 * non-empty.
 */
package song.content

data class PlayTemplateDetail(
    val templateBizId: String,
    val templateType: String,
    val templateConfig: PlayTemplateConfig,
)
