/*
 * Holds a decoded download-song payload and converts it to SongDownload, normalising blank values
 * along the way.
 */
package app.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.profile.DownloadSongData")
data class DownloadSongData(
    val url: String? = null,
    val title: String = "",
    val authorUserId: Long? = null,
    val authorNickname: String? = null,
    val format: String = "",
    val watermark: String? = null,
    val status: String = "READY",
    val failureCode: String? = null,
) {
    /**
     * A blank url becomes null, authorUserId becomes its decimal string, and a blank status falls
     * back to READY; other fields pass through.
     */
    fun toSongData(): SongDownload = SongDownload(
        url?.takeIf { it.isNotBlank() },
        title,
        authorUserId?.toString(),
        authorNickname,
        format,
        watermark,
        status.ifBlank { "READY" },
        failureCode,
    )
}
