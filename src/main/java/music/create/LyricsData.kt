package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * State of one lyrics task: [status] is the server's task status (SUCCESS and FAILED end it);
 * title and lyrics are filled once it succeeded. Absent fields decode to their defaults.
 */
@Serializable
@SerialName("com.fenridor.music.create.LyricsData")
internal data class LyricsData(
    val taskId: String = "",
    val status: String = "",
    val title: String? = null,
    val lyrics: String? = null,
)
