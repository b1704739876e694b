/*
 * Holds a generation request for kotlinx.serialization; only prompt is required, every other field
 * defaults to null, and instrumental defaults to false.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName sets the type identifier written during serialization in place of the Kotlin class
 * name.
 */
@Serializable
@SerialName("com.fenridor.music.create.CreateGenBody")
internal data class CreateGenBody(
    val prompt: String,
    val model: String? = null,
    val batchSize: Int? = null,
    val title: String? = null,
    val lyrics: String? = null,
    val style: String? = null,
    val negativeTags: String? = null,
    val instrumental: Boolean = false,
    val vocalGender: String? = null,
    val source: String? = null,
    val sourceSongId: String? = null,
    val refAudios: List<RefAudioBody>? = null,
    val extParams: Map<String, String>? = null,
)
