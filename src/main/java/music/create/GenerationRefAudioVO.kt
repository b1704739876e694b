/*
 * Serializable reference-audio record that converts field by field into a ReferenceAudio. The
 * nullable fields stay null when absent from the serialized data.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
data class GenerationRefAudioVO(
    val ref: String = "",
    val hidden: Boolean? = null,
    val mediaId: String? = null,
    val songId: String? = null,
    val url: String? = null,
    val title: String? = null,
    val durationMs: Long? = null,
    val coverMediaId: String? = null,
    val coverUrl: String? = null,
) {
    /**
     * Copies each field unchanged except url, which becomes audioUrl, and applies no defaults or
     * checks of its own.
     */
    fun toVO(): ReferenceAudio = ReferenceAudio(
        ref = ref,
        hidden = hidden,
        mediaId = mediaId,
        songId = songId,
        audioUrl = url,
        title = title,
        durationMs = durationMs,
        coverMediaId = coverMediaId,
        coverUrl = coverUrl,
    )
}
