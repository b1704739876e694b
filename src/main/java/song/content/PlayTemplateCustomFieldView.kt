/*
 * Serializable custom field entry; an absent name or content decodes as an empty string.
 */
package song.content

import kotlinx.serialization.Serializable

@Serializable
data class PlayTemplateCustomFieldView(
    val name: String = "",
    val content: String = "",
)
