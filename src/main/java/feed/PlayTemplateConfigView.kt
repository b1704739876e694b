/*
 * Serializable template configuration that converts to PopularTemplateConfig, turns blank optional
 * texts into null and drops custom fields whose trimmed name and content are both empty.
 */
package feed

import kotlinx.serialization.Serializable
import song.content.PlayTemplateCustomField

@Serializable
data class PlayTemplateConfigView(
    val presetInfo: String = "",
    val lyrics: String? = null,
    val style: String? = null,
    val melody: String? = null,
    val voice: String? = null,
    val customFields: List<PlayTemplateCustomFieldView> = emptyList(),
) {
    fun toTemplateConfig(): PopularTemplateConfig = PopularTemplateConfig(
        presetInfo = presetInfo,
        lyrics = lyrics?.takeIf { it.isNotBlank() },
        style = style?.takeIf { it.isNotBlank() },
        melody = melody?.takeIf { it.isNotBlank() },
        voice = voice?.takeIf { it.isNotBlank() },
        customFields = customFields.mapNotNull { field ->
            val name = field.name.trim()
            val content = field.content.trim()
            // A field with only one side filled in is kept. For example, name "Mood" with content
            // "  " becomes ("Mood", "").
            if (name.isEmpty() && content.isEmpty()) null else PlayTemplateCustomField(name, content)
        },
    )
}
