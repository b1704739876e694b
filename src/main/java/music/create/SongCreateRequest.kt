/*
 * Converts stored song-creation inputs into a RecreateRecipe, so callers get trimmed, non-null
 * text and a definite custom-mode flag.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits any of them still succeeds, with null
 * text, false, or an empty reference list. The SerialName, not the Kotlin name, identifies this
 * type when serialized polymorphically.
 */
@Serializable
@SerialName("com.fenridor.music.create.SongDisplayVO")
internal data class SongDisplayVO(
    val prompt: String? = null,
    val lyrics: String? = null,
    val instrumental: Boolean = false,
    val customMode: Boolean? = null,
    val refAudios: List<SongDisplayRef> = emptyList(),
    val templateBizId: String? = null,
) {
    /**
     * Trimmed copy of the fields; a missing `customMode` counts as `false`
     * and a blank `templateBizId` becomes `null`.
     */
    val complexPlainRepresentationText: RecreateRecipe
        get() =
            RecreateRecipe(
                prompt = prompt.orEmpty().trim(),
                lyrics = lyrics.orEmpty().trim(),
                instrumental = instrumental,
                customMode = customMode == true,
                references = refAudios.map { it.toSongDisplay() },
                templateBizId = templateBizId?.trim()?.ifEmpty { null },
            )
}
