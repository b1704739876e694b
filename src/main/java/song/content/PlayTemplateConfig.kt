/*
 * Holds template settings whose fields all default to null or empty values, so callers can supply
 * any subset.
 */
package song.content

data class PlayTemplateConfig(
    val presetInfo: String = "",
    val lyrics: String? = null,
    val style: String? = null,
    val melody: String? = null,
    val voice: String? = null,
    val customFields: List<PlayTemplateCustomField> = emptyList()
)
