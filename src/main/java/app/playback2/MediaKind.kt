package app.playback2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kind of media a source points to.
 */
@Serializable
@SerialName("com.fenridor.music.player.MediaKind")
enum class MediaKind {
    /**
     * Constant names are the serialized values, so renaming one breaks decoding stored data.
     */
    ProgressiveVideo,
    ProgressiveAudio,
    Hls,
}
