package playerservice

import android.content.Intent
import androidx.media3.common.Player

/**
 * Reads a start command sent to the playback service.
 */
object StartCommands {
    /**
     * A start is empty when nothing is prepared and the player is idle or ended, and the intent is
     * not a media button press (Media3 handles those itself).
     */
    fun isEmptyStart(action: String?, playbackState: Int, hasPreparedPlayback: Boolean): Boolean =
        !hasPreparedPlayback &&
            (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) &&
            action != Intent.ACTION_MEDIA_BUTTON
}
