/*
 * Names a reference to recreate from, with an optional cover, audio, duration and identifiers.
 */
package music.create

data class RecreateReference(
    val ref: String,
    val title: String,
    val coverUrl: String?,
    val audioUrl: String?,
    val durationMs: Long?,
    val mediaId: String?,
    val songId: String?,
)
