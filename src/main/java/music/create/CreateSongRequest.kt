package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The composer's inputs for one song generation. [source] is the generation source (ORIGINAL,
 * REUSE or REMIX); [refAudios] are the reference audios, each carrying a song id or a media id.
 */
@Serializable
@SerialName("com.fenridor.music.create.CreateSongRequest")
data class CreateSongRequest(
    val prompt: String,
    val customMode: Boolean,
    val title: String?,
    val lyrics: String?,
    val style: String? = null,
    val negativeTags: String? = null,
    val vocalGender: String? = null,
    val instrumental: Boolean,
    val batchSize: Int,
    val creationEntry: String?,
    val source: String,
    val refAudios: List<CreateReferenceAudio>,
    val sourceSongId: String?,
    val modelVersionId: String? = null,
    val templateId: String? = null,
    val playTemplateBizId: String? = null,
) {
    /**
     * The same request with [source] settled by [GenerationModeResolver]: REMIX stays, a request
     * with a reference audio becomes REUSE, anything else ORIGINAL or REUSE as given.
     */
    fun normalize(): CreateSongRequest {
        val reference = refAudios.firstNotNullOfOrNull { audio ->
            audio.songId?.takeIf { it.isNotBlank() } ?: audio.mediaId?.takeIf { it.isNotBlank() }
        }
        return copy(source = GenerationModeResolver.resolveMode(source, reference))
    }
}
