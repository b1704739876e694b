package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Caching style hint for media resources.
 */
@Serializable
@SerialName("com.fenridor.music.player.MediaCachePolicy")
enum class CachePolicy {
    /**
     * Constant names are the serialized values, so renaming one breaks reading stored data.
     */
    Persistent,
    TransientGrowingStream,
}
