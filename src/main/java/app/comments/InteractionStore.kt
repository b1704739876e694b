package app.comments

import androidx.compose.runtime.mutableStateMapOf

/**
 * Per-song interaction state shared by the song and playlist screens: like, dislike and collect
 * states and counts keyed by song id, plus the ids with a request in flight. The maps are Compose
 * state, so the screens recompose when a value changes; the id sets are read at event time.
 */
class InteractionStore {
    val songLikes = mutableStateMapOf<String, Boolean>()
    val likeCounts = mutableStateMapOf<String, Int>()
    val songDislikes = mutableStateMapOf<String, Boolean>()
    val commentCounts = mutableStateMapOf<String, Int>()
    val playCounts = mutableStateMapOf<String, Int>()
    val collectedStates = mutableStateMapOf<String, Boolean>()
    val publishedBySong = mutableStateMapOf<String, Boolean>()

    // Likes of songs without a song id, keyed by the local song id.
    val localLikeStates = mutableStateMapOf<Int, Boolean>()

    // Songs whose summary was loaded, or whose like was saved; their values are not overwritten by list data.
    val loadedSongIds = mutableSetOf<String>()
    val loadingSongIds = mutableSetOf<String>()
    val savingSongIds = mutableSetOf<String>()
    val dislikingSongIds = mutableSetOf<String>()
    val pendingSongIds = mutableSetOf<String>()

    /** Forgets everything, for example when the account changes. */
    fun reset() {
        songLikes.clear()
        likeCounts.clear()
        songDislikes.clear()
        commentCounts.clear()
        playCounts.clear()
        collectedStates.clear()
        publishedBySong.clear()
        localLikeStates.clear()
        loadedSongIds.clear()
        loadingSongIds.clear()
        savingSongIds.clear()
        dislikingSongIds.clear()
        pendingSongIds.clear()
    }
}
