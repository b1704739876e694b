package app.profile

import kotlinx.serialization.Serializable

/** Body of the request for a song's download URL in a format, with or without watermark. */
@Serializable
internal data class DownloadSongBody(
    val songId: String,
    val format: String,
    val watermark: String,
)
