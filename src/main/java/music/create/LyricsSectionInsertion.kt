/*
 * Holds lyrics text and an integer cursor, not checked against text length.
 */
package music.create

data class LyricsSectionInsertion(
    val text: String,
    val cursor: Int,
)
