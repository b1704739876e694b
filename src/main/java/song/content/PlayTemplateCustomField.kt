package song.content

/**
 * One custom field of a play template; toConfig trims both parts and keeps a field unless both
 * are empty.
 */
data class PlayTemplateCustomField(
    val name: String,
    val content: String,
)
