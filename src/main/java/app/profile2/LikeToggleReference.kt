package app.profile2

import app.comments.SongActionController
import app.home2.Song

/**
 * Function object that hands each song to the controller's toggleSave, which toggles its like.
 */
internal class LikeToggleReference(
    private val receiver: SongActionController
) : (Song) -> Unit {
    override fun invoke(song: Song) {
        receiver.toggleSave(song)
    }
}
