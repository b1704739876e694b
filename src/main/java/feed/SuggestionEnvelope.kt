/*
 * Serializable wrapper with a success flag, two pairs of optional error fields and an optional
 * SuggestionData payload.
 */
package feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take their defaults, so input without "success" decodes as unsuccessful, and data
 * stays null when absent.
 */
@Serializable
@SerialName("com.fenridor.music.feed.SuggestionEnvelope")
data class SuggestionEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val code: String? = null,
    val message: String? = null,
    val data: SuggestionData? = null
)
