/*
 * Handles actions on the signed-in user's own songs in a profile screen: downloading, saving,
 * disliking, deleting, unpublishing, publishing, playing, and opening creation-result details.
 * Most actions edit the shared ProfileState lists, either before or after a repository call
 * launched on the given scope, then ask the host to refresh a tab and show a toast. Detail-screen
 * actions are passed to a PlaybackSessionController built here, whose context reads from the host.
 * Playback goes through the app-wide player and the queue meta in QueueState. One song can sit in
 * several lists and generation-tracker maps at once, so removals touch each of them.
 */
package app.download

import android.content.Context
import app.AppServices
import app.analytics.PageTracker
import app.analytics2.AnalyticsEvents
import app.analytics2.ProfileEvents
import app.analytics2.SubmitTracker
import app.analytics2.TelemetryHub
import app.comments.InteractionStore
import app.comments.PlaylistToggler
import app.generation.GenerationQueue
import app.generation.GenerationTracker
import app.home2.Song
import app.log.Logger
import app.playback.SongStateManager
import app.playback.PlaybackController
import app.playback.QueueState
import app.playback2.MediaKind
import app.playback2.MediaSource
import app.playback2.PlaybackTrack
import app.playback2.PlayerActions
import app.profile.MySong
import app.profile.PlaybackSelector
import app.profile.ProfileBatchMutationResult
import app.profile.PlayerViewModel
import app.resources.ResourceIds
import app.share.result.Result2
import community.CollectionStatus
import community.DislikeStatus
import community.PublishSongContent
import community.PublishResult
import dialog.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import music.create.MyGeneration

/**
 * Keeps no song state of its own: everything it edits belongs to profile, the generation tracker,
 * interactions or the queue state, so callers see its changes through those shared objects.
 */
class ProfileWorkCoordinator(
    context: Context,
    private val scope: CoroutineScope,
    private val profile: ProfileState,
    private val generationCoordinator: GenerationQueue,
    private val interactions: InteractionStore,
    private val minePlaylistActions: PlaylistToggler,
    private val playback: QueueState,
    private val playbackCoordinator: PlaybackController,
    private val lyrics: SongStateManager,
    private val host: ProfileHost
) {
    /**
     * Shares the scope and profile with this class; download() opens its sheet and dismiss() hides
     * it.
     */
    internal val downloadController = SongDownloadController(context, scope, profile)

    /**
     * Gets the same profile, queue state and lyrics manager as the list actions here, so detail
     * playback and tab playback write to one queue meta.
     */
    internal val detailCoordinator = PlaybackSessionController(
        scope,
        profile,
        generationCoordinator,
        playback,
        playbackCoordinator,
        lyrics,
        object : PlaybackContext {
            // Both the label and the media key are the current user's display name.
            override fun label(): String = host.userName
            override val mediaKey: String get() = host.userName
            // A change of account starts a new session, so loads begun for the previous one drop
            // their result.
            override val sourceKey: Any? get() = host.getAccountId()
            override fun getString(resId: Int): String = host.getString(resId)
            override fun showToast(message: String) = host.showToast(message)
        }
    )

    /**
     * Read from AppServices on every access instead of being captured, so each call uses whatever
     * player AppServices holds at that moment.
     */
    private val player: PlayerActions
        get() = AppServices.player

    /**
     * Read on every access, so it always follows the generation coordinator's current state
     * object.
     */
    private val tracker: GenerationTracker
        get() = generationCoordinator.state

    /**
     * A blank song id returns before the analytics event or the sheet. The author nickname is
     * always the current user's name, not a field of the work.
     */
    fun download(work: MySong) {
        if (work.songId.isBlank()) return
        PageTracker.sendSongEvent(work.songId, "download", "mp3", "me")
        downloadController.openDownloadSheet(
            SongDownloadTarget(
                songId = work.songId,
                title = work.title,
                coverUrl = work.coverUrl,
                authorNickname = host.userName
            )
        )
    }

    fun dismiss() = downloadController.hideDownloadSheet()

    fun currentUserId(): String = host.userId

    /**
     * Applies a server-acknowledged batch change to every profile list and generation map. The ids
     * go into a set, so duplicates count once. An empty set returns before any state or counter
     * changes.
     */
    fun applyMyBatch(result: ProfileBatchMutationResult) {
        Logger.d("ProfileBatch", "apply result count=${result.acknowledgedIds.size}")
        val ids = result.acknowledgedIds.toSet()
        if (ids.isEmpty()) return
        // Every acknowledged id is blocked and removed from the published songs (collectedItems) in both branches.
        profile.blockedIds.addAll(ids)
        profile.collectedItems.removeAll { it.songId in ids }
        // A published batch only hides the songs; otherwise they are dropped everywhere.
        if (result.published) {
            ids.forEach { id -> updateSong(id) { it.copy(visible = false) } }
        } else {
            profile.worksItems.removeAll { it.songId in ids }
            profile.likedItems.removeAll { it.songId in ids }
            profile.playlists.removeAll { it.songId in ids }
            ids.forEach { id ->
                tracker.songStates.remove(id)
                player.removeTrack(id)
            }
        }
        // Local helper applied to each generation. When published, songs stay but are marked
        // hidden and batchSize is unchanged. Otherwise songs are dropped and batchSize falls by
        // the number removed, but never below what remains. For example, batchSize 4 with 3 songs,
        // 2 removed, gives 1 song and batchSize 2. And batchSize 2 with 3 songs, 1 removed, gives
        // 2 songs and batchSize 2, raised from 1.
        fun MyGeneration.withoutRemovedSongs(): MyGeneration {
            val retained = if (result.published) {
                songs.map { if (it.bizId in ids) it.copy(visible = false) else it }
            } else {
                songs.filterNot { it.bizId in ids }
            }
            val batch = if (result.published) {
                batchSize
            } else {
                (batchSize - songs.count { it.bizId in ids }).coerceAtLeast(retained.size)
            }
            return copy(batchSize = batch, songs = retained)
        }
        // Builds the new list before clearing, then refills it. A generation survives only if
        // countNamedSongs is above zero or it is still active.
        val workSnapshot = profile.publishedItems.map { it.withoutRemovedSongs() }
        profile.publishedItems.clear()
        profile.publishedItems.addAll(workSnapshot.filter { it.countNamedSongs() > 0 || it.isActive })

        val generationSnapshot = tracker.generations.map { it.withoutRemovedSongs() }
        tracker.generations.clear()
        tracker.generations.addAll(generationSnapshot.filter { it.countNamedSongs() > 0 || it.isActive })

        // statusById maps each song id to its generation's state, so several keys share one value.
        // distinctBy processes each generation once, then the map is rebuilt keyed by the songs
        // each state still holds. Dropped songs lose their entries; hidden ones keep them.
        val statusSnapshot = tracker.statusById.values
            .distinctBy { it.generationId }
            .map { it.withoutRemovedSongs() }
        tracker.statusById.clear()
        statusSnapshot.forEach { state ->
            state.songs.forEach { song -> tracker.statusById[song.bizId] = state }
        }
        // Clears per-song state for every id in both branches, including the published one, which
        // did not clear it above.
        ids.forEach { id -> tracker.songStates.remove(id) }
        tracker.registerGenerations(statusSnapshot)

        if (!result.published) {
            // Keeps every generation key but strips the removed ids from its list.
            tracker.idsByGeneration.replaceAll { _, values -> values.filterNot { it in ids } }
            ids.forEach { id ->
                tracker.slotIdsBySong.remove(id)
                tracker.durationsBySong.remove(id)
            }
        }

        // Both load states are recomputed from the lists as they are after the removals.
        profile.worksStatus = if (profile.worksItems.isEmpty() && profile.publishedItems.isEmpty()) LoadState.Empty else LoadState.Content
        profile.publishedStatus = if (profile.collectedItems.isEmpty()) LoadState.Empty else LoadState.Content
        // Both counters move only after every edit above is done.
        tracker.startedAt++
        tracker.version++
        host.refreshTab(ProfileTab.Works)
    }

    /**
     * The works list comes first, so an id present in both lists resolves to its works copy. A new
     * combined list is built on each call.
     */
    fun findSong(songId: String): MySong? = (profile.worksItems + profile.collectedItems).firstOrNull { it.songId == songId }

    /**
     * A null id is never saved. Outside the collected queue, saved means the matching own song has
     * collected set; songs not found count as unsaved.
     */
    fun isSaved(song: Song): Boolean {
        val id = song.songId ?: return false
        if (playback.title == "profile:collected") {
            // In the collected queue a song missing from the collected songs (likedItems) counts as saved.
            return profile.likedItems.firstOrNull { it.songId == id }?.let(minePlaylistActions::isSongEnabled) ?: true
        }
        return findSong(id)?.collected == true
    }

    /**
     * With no logged-in user id, nothing counts as own. Otherwise a song is own if its owner id
     * matches, or if its id is found in the works or published lists.
     */
    fun isOwnSong(song: Song): Boolean {
        val userId = host.userId
        if (userId.isEmpty()) return false
        val ownerId = song.userId
        if (!ownerId.isNullOrEmpty() && ownerId == userId) return true
        val id = song.songId
        return !id.isNullOrEmpty() && findSong(id) != null
    }

    /**
     * True only when the id is present in the published songs (collectedItems).
     */
    fun isInWorks(song: Song): Boolean =
        song.songId?.let { id -> profile.collectedItems.any { it.songId == id } } == true

    /**
     * The rule is chosen by the queue title. Outside the four profile queues, a song is editable
     * only if it is one of the user's songs and is not visible; unknown songs are not editable.
     */
    fun isEditable(song: Song): Boolean = when (playback.title) {
        "profile:works" -> true
        "profile:collected" -> true
        "profile:liked", "profile:published" -> false
        else -> song.songId?.let(::findSong)?.let { !it.visible } ?: false
    }

    /**
     * All three must hold: the queue is not one of these three profile queues (the liked queue is
     * allowed), the song is not owned by the logged-in user, and it is not found among the user's
     * songs.
     */
    fun canAdd(song: Song): Boolean =
        playback.title !in setOf("profile:works", "profile:published", "profile:collected") &&
            !(host.userId.isNotEmpty() && song.userId == host.userId) &&
            song.songId?.let(::findSong) == null

    /**
     * Songs that are not editable go to the public like callback. In the collected queue, a song
     * missing from likedItems is left untouched. Elsewhere, a song not found in the user's lists
     * returns without any action.
     */
    fun toggleLike(song: Song, togglePublicLike: (Song) -> Unit) {
        if (!isEditable(song)) return togglePublicLike(song)
        val id = song.songId ?: return
        if (playback.title == "profile:collected") {
            profile.likedItems.firstOrNull { it.songId == id }?.let { minePlaylistActions.toggleSong(it) }
            return
        }
        val value = findSong(id) ?: return
        toggleSave(value)
    }

    /**
     * Songs not found in the works or published lists are ignored without feedback.
     */
    fun toggleSongSave(song: Song) {
        val id = song.songId ?: return
        findSong(id)?.let { toggleSave(it) }
    }

    /**
     * Flips the saved flag on the server. The current flag is read from worksItems when the song
     * is there, so a stale copy passed in does not decide the direction.
     */
    fun toggleSave(work: MySong) {
        if (!host.ensureLoggedIn()) return
        val current = profile.worksItems.firstOrNull { it.songId == work.songId } ?: work
        // pendingSongIds.add returns false while a request for this song is running, so a second
        // tap is dropped. toggleDislike uses the same set, so save and dislike on one song cannot
        // overlap.
        if (!interactions.pendingSongIds.add(work.songId)) return
        PageTracker.sendSongEvent(work.songId, "save", if (current.collected) "remove" else "add", "me")
        scope.launch {
            try {
                // Asks for the opposite of the current flag, but the lists take the flag the
                // server returns.
                when (val result = setCollected(work.songId, !current.collected)) {
                    is Result2.Success -> {
                        val collected = result.value.isCollected
                        updateSong(work.songId) { it.copy(collected = collected) }
                        // Unsaving drops the song from likedItems. Saving a disliked song also
                        // clears the dislike; if that second call fails, the save still stands and
                        // the failure is not reported.
                        if (!collected) profile.likedItems.removeAll { it.songId == work.songId }
                        else if (current.disliked) {
                            val disliked = setDisliked(work.songId, false)
                            if (disliked is Result2.Success) updateSong(work.songId) { it.copy(disliked = disliked.value.isDisliked) }
                        }
                        if (collected) host.refreshTab(ProfileTab.Collected)
                        host.showToast(host.getString(if (collected) ResourceIds.added_to_profile else ResourceIds.saved_short))
                    }
                    is Result2.Failure -> host.showToast(host.getString(ResourceIds.collect_failed))
                }
            } finally {
                // Runs on success, failure and thrown errors alike, so the song can be toggled
                // again.
                interactions.pendingSongIds.remove(work.songId)
            }
        }
    }

    /**
     * Mirrors toggleSave. When a song that is saved gets disliked, the song is also unsaved.
     * onResult runs only on success, and gets the server's dislike flag.
     */
    fun toggleDislike(work: MySong, withToast: Boolean, onResult: (Boolean) -> Unit) {
        if (!host.ensureLoggedIn()) return
        val current = profile.worksItems.firstOrNull { it.songId == work.songId } ?: work
        if (!interactions.pendingSongIds.add(work.songId)) return
        PageTracker.sendSongEvent(work.songId, "dislike", if (current.disliked) "remove" else "add", "me")
        scope.launch {
            try {
                when (val result = setDisliked(work.songId, !current.disliked)) {
                    is Result2.Success -> {
                        val disliked = result.value.isDisliked
                        updateSong(work.songId) { it.copy(disliked = disliked) }
                        // The uncollect follow-up only changes the lists if it succeeds; its
                        // failure is not reported.
                        if (disliked && current.collected) {
                            val collected = setCollected(work.songId, false)
                            if (collected is Result2.Success) {
                                updateSong(work.songId) { it.copy(collected = collected.value.isCollected) }
                                profile.likedItems.removeAll { it.songId == work.songId }
                            }
                        }
                        onResult(disliked)
                        if (withToast) host.showToast(host.getString(if (disliked) ResourceIds.disliked_done else ResourceIds.undisliked))
                    }
                    is Result2.Failure -> host.showToast(host.getString(ResourceIds.dislike_failed))
                }
            } finally {
                interactions.pendingSongIds.remove(work.songId)
            }
        }
    }

    /**
     * Removes the song from every list before the server call, so the UI updates at once.
     */
    fun deleteWork(work: MySong) {
        if (work.songId.isBlank()) return
        // Kept so the song's tracker state can be put back if the delete fails.
        val removedState = tracker.songStates.remove(work.songId)
        profile.worksItems.removeAll { it.songId == work.songId }
        profile.collectedItems.removeAll { it.songId == work.songId }
        profile.likedItems.removeAll { it.songId == work.songId }
        profile.playlists.removeAll { it.songId == work.songId }
        scope.launch {
            val deleted = AppServices.workRepository.deleteSong(work.songId)
            host.showToast(host.getString(if (deleted) ResourceIds.deleted else ResourceIds.delete_failed))
            if (deleted) {
                player.removeTrack(work.songId)
            } else {
                // Restore the optimistic removal.
                if (profile.worksItems.none { it.songId == work.songId }) {
                    // The work is appended at the end of worksItems, so its former position is not
                    // kept.
                    profile.worksItems.add(work)
                }
                if (removedState != null) {
                    tracker.songStates[work.songId] = removedState
                }
            }
        }
    }

    /**
     * A null or blank id returns without calling onSuccess. The lists change only after the server
     * confirms; the song is hidden and taken out of the published list. onSuccess runs last, after
     * the toast.
     */
    fun unpublishSong(song: Song, onSuccess: () -> Unit) {
        val id = song.songId?.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            if (!AppServices.workRepository.unpublishSong(id)) {
                host.showToast(host.getString(ResourceIds.unpublish_failed))
                return@launch
            }
            updateSong(id) { it.copy(visible = false) }
            profile.collectedItems.removeAll { it.songId == id }
            host.refreshTab(ProfileTab.Works)
            host.showToast(host.getString(ResourceIds.unpublished))
            onSuccess()
        }
    }

    /**
     * An already visible work only gets a toast. If login is not ensured, nothing is queued.
     */
    fun openPublish(work: MySong) {
        if (work.visible) {
            host.showToast(host.getString(ResourceIds.already_public))
            return
        }
        if (host.ensureLoggedIn()) {
            // The publish form shows while a work is queued for it.
            profile.queuedSong = work
        }
    }

    /**
     * When the detail has no matching entry, nothing happens.
     */
    fun openPublishFromDetail(detail: PlayerViewModel) {
        val work = detailCoordinator.toEntry(detail)
        if (work != null) {
            openPublish(work)
        }
    }

    /**
     * Returns two flags. The first is true when the song is or becomes published; the second is
     * true only when the server reports it visible at once. That gives (true,false) for already
     * visible or under review, (true,true) for approved, and (false,false) for any failure.
     */
    suspend fun publish(work: MySong, title: String, cover: String, coverUrl: String?): PublishResult {
        if (work.visible) {
            host.showToast(host.getString(ResourceIds.already_public))
            return PublishResult(true, false)
        }
        PageTracker.sendSongEvent(work.songId, "publish", fallbackSurface = "me")
        AnalyticsEvents.consumePending(work.songId, "publish")?.let { TelemetryHub.track(it) }
        Logger.d("PublishDraft", "stage=submit, songId=${work.songId}, coverFilled=${cover.isNotBlank()}")
        // The fifth value is the title's character count; the sixth is true when the chosen cover
        // differs from the work's coverMediaId, with null read as empty.
        val submitTracker = SubmitTracker(
            "publish",
            work.songId,
            work.generationId ?: "",
            "",
            ProfileEvents.countCharacters(title),
            cover != (work.coverMediaId ?: ""),
            "publish_form"
        )
        submitTracker.submit()
        val content = PublishSongContent(title, work.prompt ?: "", work.lyrics ?: "", cover, emptyList())
        when (val result = AppServices.communityRepository.publishSong(work.songId, content)) {
            is Result2.Success -> {
                val outcome = result.value
                // Published and visible maps to success and approved. Published only maps to
                // reviewing and pending. Anything else maps to failed, invalid_response and
                // unknown.
                val status = when {
                    outcome.isPublished && outcome.isVisible -> "success"
                    outcome.isPublished -> "reviewing"
                    else -> "failed"
                }
                val reason = if (outcome.isPublished) "none" else "invalid_response"
                val review = when {
                    outcome.isPublished && outcome.isVisible -> "approved"
                    outcome.isPublished -> "pending"
                    else -> "unknown"
                }
                submitTracker.finish(status, reason, review)
                if (!outcome.isPublished) {
                    host.showToast(host.getString(ResourceIds.publish_failed))
                    return PublishResult(false, false)
                }
                // This runs on every accepted response. publishedBySong keeps the server's accepted
                // flag separately.
                updateSong(work.songId) {
                    // A null coverUrl keeps the old URL. visible is set true even when the song is
                    // still under review.
                    it.copy(title = title, coverUrl = coverUrl ?: it.coverUrl, coverMediaId = cover, visible = true)
                }
                interactions.publishedBySong[work.songId] = outcome.isPublished
                // The profile header is renamed and flagged only when its current song is this
                // one.
                profile.profileInfo?.takeIf { it.currentSong?.songId == work.songId }?.let {
                    it.renameSong(title)
                    it.setSongFlag(true)
                }
                host.refreshTab(ProfileTab.Works)
                host.refreshTab(ProfileTab.Published)
                profile.blockedIds.add(work.songId)
                if (outcome.isVisible) {
                    return PublishResult(true, true)
                }
                host.showToast(host.getString(ResourceIds.publish_reviewing))
                return PublishResult(true, false)
            }
            is Result2.Failure -> {
                host.showToast(host.getString(ResourceIds.publish_failed))
                submitTracker.finish("failed", ProfileEvents.errorReason(result.error), "unknown")
                return PublishResult(false, false)
            }
        }
    }

    /**
     * Any exception thrown by the host upload becomes null, so callers only learn that it failed,
     * not why.
     */
    suspend fun uploadCover(bytes: ByteArray, fileName: String, mimeType: String): String? =
        runCatching { host.uploadCover(bytes, fileName, mimeType) }.getOrNull()

    /**
     * Taken-down works are ignored. The playback coordinator is stepped back and its session
     * cleared before the new queue is built. The queue key comes from the active tab, so tapping
     * the song that is already playing from the same tab toggles it instead of restarting it.
     */
    fun playWork(work: MySong, showPlayer: Boolean = false, handOff: Boolean = false) {
        if (work.takenDown) return
        playbackCoordinator.previous()
        playbackCoordinator.clearSession()
        val sourceKey = when (profile.tab) {
            ProfileTab.Works -> "profile:works"
            ProfileTab.Published -> "profile:published"
            ProfileTab.Collected -> "profile:collected"
            ProfileTab.Liked -> "profile:liked"
        }
        // Works plays the host's list and Published plays collectedItems; Collected and Liked
        // queue only the tapped work.
        val candidates: List<MySong> = when (profile.tab) {
            ProfileTab.Works -> host.worksForPlayback()
            ProfileTab.Published -> profile.collectedItems
            else -> listOf(work)
        }
        // Falls back to a one-song selection. If even that gives null, nothing plays.
        val selection = PlaybackSelector.select(candidates, work.songId)
            ?: PlaybackSelector.select(listOf(work), work.songId)
            ?: return
        for (song in selection.songs) {
            lyrics.updateSources(song.songId, song.lyrics, song.prompt)
            lyrics.storeSongInfo(song.songId, song.timedLyrics, song.instrumental)
        }
        // Meta is keyed by song id. selected is null when the tapped work is not in the selection.
        playback.meta = selection.songs.associate { it.songId to toSong(it) }
        val current = player.queueState.value
        playback.selected = playback.meta[work.songId]
        // The same song from the same tab is already queued: only toggle it.
        if (current.queueSourceKey == sourceKey && current.currentTrack?.trackId == work.songId) {
            // On hand-off the queue is kept as is, without pausing or resuming.
            if (!handOff) {
                player.togglePlayPause()
            }
        } else {
            player.playFromSource(selection.songs.mapNotNull(::playbackTrack), selection.startIndex, sourceKey, true)
        }
        if (handOff) {
            val songs = selection.songs.map { toSong(it) }
            // Falls back to the first song when the work is not in the list.
            val index = songs.indexOfFirst { it.songId == work.songId }.takeIf { it >= 0 } ?: 0
            host.playSongs(songs, index)
            return
        }
        // Only reached without hand-off, so the loading flag is never set on hand-off.
        if (showPlayer) {
            playback.isLoading = true
        }
    }

    /**
     * Appends songs to the player queue only when that queue was started from the same tab. The
     * set starts with the queued ids, and add returns false for repeats, so duplicates are skipped
     * both against the queue and within songs. For example, queue [a,b] plus [b,c,c] adds c once.
     * Lyrics are primed for every new id, including songs later dropped for having no audio.
     */
    fun addSongsToTab(tab: ProfileTab, songs: List<MySong>) {
        val key = when (tab) {
            ProfileTab.Works -> "profile:works"
            ProfileTab.Published -> "profile:published"
            ProfileTab.Collected -> "profile:collected"
            ProfileTab.Liked -> "profile:liked"
        }
        val current = player.queueState.value
        if (current.queueSourceKey != key) return
        val existing = current.queue.mapTo(LinkedHashSet()) { it.track.trackId }
        val tracks = songs
            .asSequence()
            .filter { existing.add(it.songId) }
            .onEach(::primeLyrics)
            .mapNotNull(::playbackTrack)
            .toList()
        if (tracks.isNotEmpty()) player.addTracks(tracks)
    }

    fun refreshDetail(detail: PlayerViewModel) {
        detailCoordinator.pruneSelected(detail)
    }

    fun clearDetail() {
        detailCoordinator.reset()
    }

    /**
     * Uses the same lookup as openPublishFromDetail; returns null when the detail has no matching
     * own song.
     */
    fun findWork(detail: PlayerViewModel): MySong? = detailCoordinator.toEntry(detail)

    fun deleteDetail(detail: PlayerViewModel) {
        detailCoordinator.deleteWork(detail)
    }

    fun openDetail(work: MySong, onOpened: () -> Unit = {}): Boolean =
        detailCoordinator.openWork(work, onOpened)

    fun openGenerationDetail(task: MyGeneration, songId: String?): Boolean =
        detailCoordinator.openTask(task, songId)

    fun openCreationResultFromNotification(songId: String?, generationId: String?) {
        detailCoordinator.openTaskByIds(songId, generationId)
    }

    fun closeCreationResult() {
        detailCoordinator.reset()
    }

    fun pauseCreationResult() {
        detailCoordinator.release()
    }

    fun playDetail(detail: PlayerViewModel, songId: String) {
        detailCoordinator.playDetail(detail, songId)
    }

    /**
     * Does nothing when the detail maps to no work.
     */
    fun downloadDetail(detail: PlayerViewModel) {
        findWork(detail)?.let(::download)
    }

    fun renameDetail(detail: PlayerViewModel, title: String, onSuccess: () -> Unit) {
        detailCoordinator.renameWork(detail, title, onSuccess)
    }

    fun seekDetail(detail: PlayerViewModel, songId: String, positionMs: Long) {
        detailCoordinator.seekTo(detail, songId, positionMs)
    }

    fun saveDetail(detail: PlayerViewModel) {
        findWork(detail)?.let(::toggleSave)
    }

    /**
     * On success, the detail's song options get the dislike flag the server returned.
     */
    fun dislikeDetail(detail: PlayerViewModel) {
        findWork(detail)?.let { work ->
            toggleDislike(work, withToast = true) { disliked -> detail.updateSongOptions(work.songId, disliked = disliked) }
        }
    }

    /**
     * Every flag or title change in this class goes through profile.replaceSongInLists, keyed by
     * song id.
     */
    private fun updateSong(songId: String, update: (MySong) -> MySong) {
        profile.replaceSongInLists(songId, update)
    }

    // Collecting is a POST and uncollecting a DELETE on the song's collections.
    private suspend fun setCollected(songId: String, collected: Boolean): Result2<CollectionStatus> =
        if (collected) {
            AppServices.communityRepository.fetchCollections(songId)
        } else {
            AppServices.communityRepository.fetchCollections2(songId)
        }

    // Disliking is a POST and undoing it a DELETE on the song's dislikes.
    private suspend fun setDisliked(songId: String, disliked: Boolean): Result2<DislikeStatus> =
        if (disliked) {
            // Callers read isDisliked from the returned status rather than assuming the requested
            // value.
            AppServices.communityRepository.dislikeSong2(songId)
        } else {
            AppServices.communityRepository.dislikeSong(songId)
        }

    /**
     * The same two calls playWork makes for each selected song, used when songs are appended to a
     * queue.
     */
    private fun primeLyrics(song: MySong) {
        lyrics.updateSources(song.songId, song.lyrics, song.prompt)
        lyrics.storeSongInfo(song.songId, song.timedLyrics, song.instrumental)
    }

    /**
     * id is the song id's hash code, so two different song ids can share an id. Artist and avatar
     * always come from the current user. lyrics is left empty because lyric text is stored through
     * the lyrics manager.
     */
    private fun toSong(song: MySong): Song = Song(
        id = song.songId.hashCode(),
        title = song.title,
        artist = host.userName,
        sub = song.prompt ?: "",
        src = host.getString(ResourceIds.my_works),
        lyrics = emptyList(),
        coverUrl = song.coverUrl,
        audioUrl = song.audioUrl,
        songId = song.songId,
        durationMs = song.durationMs,
        liked = song.liked,
        likeCount = song.likeCount,
        createdAtMs = song.createTimeMs,
        ownerAvatarUrl = host.avatarUrl,
        playCount = song.playCount
    )

    /**
     * Returns null for taken-down songs and for a missing or blank audio URL; callers use
     * mapNotNull, so those songs never reach the player.
     */
    private fun playbackTrack(song: MySong): PlaybackTrack? {
        if (song.takenDown) return null
        val source = song.audioUrl?.takeIf { it.isNotBlank() } ?: return null
        return PlaybackTrack(
            trackId = song.songId,
            title = song.title,
            artist = host.userName,
            audio = MediaSource(source, song.songId, MediaKind.ProgressiveAudio),
            coverUrl = song.coverUrl,
            durationMs = song.durationMs
        )
    }
}
