/*
 * Holds a template's preset info, optional lyrics, style, melody and voice texts, and its custom
 * fields.
 */
package feed

import song.content.PlayTemplateCustomField

data class PopularTemplateConfig(
    val presetInfo: String,
    val lyrics: String?,
    val style: String?,
    val melody: String?,
    val voice: String?,
    val customFields: List<PlayTemplateCustomField>
)
