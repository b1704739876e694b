/*
 * Holds generation results used to fill in a remote push's song fields.
 */
package app.notifications

data class GenerationCompletionPushDetails(
    val songIds: List<String>,
    val firstSongTitle: String?,
    val firstSongCoverUrl: String?,
)
