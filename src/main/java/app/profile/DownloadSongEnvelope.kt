/*
 * Wraps a download-song payload with success and error fields; missing keys decode to defaults, so
 * an absent success reads as false.
 */
package app.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.profile.DownloadSongEnvelope")
data class DownloadSongEnvelope(
    val success: Boolean = false,
    val errorCode: String? = null,
    val errorMsg: String? = null,
    val data: DownloadSongData? = null,
)
