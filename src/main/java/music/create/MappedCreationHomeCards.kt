/*
 * Bundles the mapped templates with the source label, source count and dropped count.
 */
package music.create

internal data class MappedCreationHomeCards(
    val source: String,
    val sourceCount: Int,
    val templates: List<CreationHomeTemplate>,
    val dropped: Int,
)
