/*
 * Describes one serializable media location by URL, cache key, kind and optional MIME type, with
 * caching Persistent by default.
 */
package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.fenridor.music.player.MediaSource")
data class MediaSource(
    val url: String,
    val cacheKey: String,
    val kind: MediaKind,
    val mimeType: String? = null,
    val cachePolicy: CachePolicy = CachePolicy.Persistent,
)
