/*
 * Serializable song reference that converts into a RecreateReference, with defaults for a missing
 * ref and title.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
internal data class SongDisplayRef(
    val ref: String = "",
    val title: String? = null,
    val coverUrl: String? = null,
    val url: String? = null,
    val durationMs: Long? = null,
    val mediaId: String? = null,
    val songId: String? = null,
) {
    /**
     * A blank ref becomes "audio1" and a null title becomes an empty string. The url field maps to
     * audioUrl, and the other fields pass through unchanged.
     */
    fun toSongDisplay(): RecreateReference = RecreateReference(
        ref = ref.ifBlank { "audio1" },
        title = title.orEmpty(),
        coverUrl = coverUrl,
        audioUrl = url,
        durationMs = durationMs,
        mediaId = mediaId,
        songId = songId
    )
}
