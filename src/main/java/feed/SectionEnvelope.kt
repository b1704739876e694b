/*
 * Wraps a section response with a success flag, code and message.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Through the defaults, a body missing every key decodes as unsuccessful with null data.
 */
@Serializable
@SerialName("com.example.music.feed.SectionEnvelope")
internal data class SectionEnvelope(
    val success: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val data: SectionResponse? = null,
)
