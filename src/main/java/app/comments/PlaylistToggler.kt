/*
 * Saves or removes a playlist song from the user's collection, with the request running on the
 * given coroutine scope. The result is written to the shared InteractionStore and the ProfileState
 * lists. The read methods prefer results cached in the store over the song's own fields. While a
 * request runs, the song's id sits in pendingSongIds, and the finally block removes it, so the
 * same song cannot have two toggles at once.
 */
package app.comments

import app.AppServices
import app.analytics.PageTracker
import app.download.ProfileState
import app.download.ProfileTab
import app.profile.MySong
import app.resources.ResourceIds
import app.share.result.Result2
import community.CollectionStatus
import community.DislikeStatus
import community.PlaylistSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlaylistToggler(
    private val scope: CoroutineScope,
    private val interactions: InteractionStore,
    private val profile: ProfileState,
    private val host: LoginActionMapper,
) {
    /**
     * A song with no cached entry counts as collected, so it reports true.
     */
    fun isSongEnabled(song: PlaylistSong): Boolean = interactions.collectedStates[song.songId] ?: true

    fun isSongChecked(song: PlaylistSong): Boolean = interactions.songDislikes[song.songId] ?: song.disliked

    fun toggleSong(song: PlaylistSong) {
        // Unavailable songs, blank ids and actions the host refuses all return before any state or
        // tracking changes.
        if (song.isUnavailable || song.songId.isBlank() || !host.isActionAllowed()) return
        // Skip when a toggle for this song is already running.
        if (!interactions.pendingSongIds.add(song.songId)) return
        // With no cached entry, enabled is true, so checked is false: the event says "remove" and
        // fetchCollections2 is called.
        val checked = !isSongEnabled(song)
        PageTracker.instance.sendSongEvent(song.songId, "save", if (checked) "add" else "remove", "playlists")
        scope.launch {
            try {
                val availability = if (checked) AppServices.instance.listenHistory.fetchCollections(song.songId) else AppServices.instance.listenHistory.fetchCollections2(song.songId)
                when (availability) {
                    is Result2.Failure -> host.showMessage(host.resolveMessage(ResourceIds.SaveFailed))
                    is Result2.Success -> {
                        val parsed = availability.value
                        interactions.collectedStates[song.songId] = parsed.isCollected
                        // Only reached on Success, so the cast inside withAvailability holds.
                        profile.replaceSongInLists(song.songId) { it.withAvailability(availability) }
                        if (!parsed.isCollected) profile.likedItems.removeAll { it.isSameSong(song) }
                        // Saving a disliked song clears its dislike.
                        if (parsed.isCollected && isSongChecked(song)) {
                            val dislike = AppServices.instance.listenHistory.dislikeSong(song.songId)
                            if (dislike is Result2.Success) {
                                interactions.songDislikes[song.songId] = dislike.value.isDisliked
                                profile.replaceSongInLists(song.songId) { it.withSavedState(dislike) }
                            }
                        }
                        if (availability.value.isCollected) host.updateTab(ProfileTab.Collected)
                        host.showMessage(host.resolveMessage(if (availability.value.isCollected) ResourceIds.SavedToCollection else ResourceIds.RemovedFromCollection))
                    }
                }
            } finally {
                // Frees the id even if a call throws, so later taps can toggle again.
                interactions.pendingSongIds.remove(song.songId)
            }
        }
    }

    /**
     * Both call sites pass a result already matched as Success.
     */
    private fun MySong.withAvailability(result: Result2<CollectionStatus>): MySong = copy(collected = (result as Result2.Success).value.isCollected)

    private fun MySong.withSavedState(result: Result2<DislikeStatus>): MySong = copy(disliked = (result as Result2.Success).value.isDisliked)

    private fun PlaylistSong.isSameSong(song: PlaylistSong): Boolean = songId == song.songId
}
