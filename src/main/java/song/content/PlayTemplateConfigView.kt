/*
 * Serializable form of a play template's configuration; every field has a default so missing keys
 * still decode, and toConfig turns it into a PlayTemplateConfig with blank text dropped.
 */
package song.content

import kotlinx.serialization.Serializable

@Serializable
data class PlayTemplateConfigView(
    val presetInfo: String = "",
    val lyrics: String? = null,
    val style: String? = null,
    val melody: String? = null,
    val voice: String? = null,
    val customFields: List<PlayTemplateCustomFieldView> = emptyList(),
) {
    /**
     * Blank lyrics, style, melody or voice become null, while presetInfo passes through unchanged,
     * without trimming.
     */
    fun toConfig(): PlayTemplateConfig {
        return PlayTemplateConfig(
            presetInfo = presetInfo,
            lyrics = lyrics?.takeIf { value -> value.isNotBlank() },
            style = style?.takeIf { value -> value.isNotBlank() },
            melody = melody?.takeIf { value -> value.isNotBlank() },
            voice = voice?.takeIf { value -> value.isNotBlank() },
            customFields = customFields.mapNotNull { field ->
                val cleanName = field.name.trim()
                val cleanContent = field.content.trim()
                // A field is dropped only if both parts are empty after trimming; name "  " with
                // content "x" is kept, with an empty name.
                if (cleanName.isEmpty() && cleanContent.isEmpty()) {
                    null
                } else {
                    PlayTemplateCustomField(
                        name = cleanName,
                        content = cleanContent,
                    )
                }
            },
        )
    }
}
