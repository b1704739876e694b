package app.profile2

import app.comments.SongActionController
import app.home2.Song

/**
 * Function object that hands each song to the controller's toggleLike.
 */
internal class LikeToggleReference(
    private val receiver: SongActionController
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        receiver.toggleLike(song)
    }
}
