/*
 * Decodes a lyrics submission result, in which an absent taskId or status falls back to its
 * declared default.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.create.SubmitLyricsData")
internal data class SubmitLyricsData(
    val taskId: String = "",
    val status: String? = null,
)
