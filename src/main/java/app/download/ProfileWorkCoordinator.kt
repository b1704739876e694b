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
import app.generation.GenerationCoordinator
import app.generation.GenerationTracker
import app.home2.Song
import app.log.Logger
import app.playback.LyricsCache
import app.playback.PlaybackController
import app.playback.QueueState
import app.playback2.MediaKind
import app.playback2.MediaSource
import app.playback2.PlaybackTrack
import app.playback2.PlayerActions
import app.profile.MySong
import app.profile.PlaybackSelector
import app.profile.ProfileBatchMutationResult
import app.profile.SongDetail
import app.resources.ResourceIds
import app.share.result.Result2
import community.PublishSongContent
import community.PublishResult
import dialog.LoadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import music.create.MyGeneration

class ProfileWorkMutationCoordinator(
    context: Context,
    private val scope: CoroutineScope,
    private val profile: ProfileState,
    private val generationCoordinator: GenerationCoordinator,
    private val interactions: InteractionStore,
    private val minePlaylistActions: PlaylistToggler,
    private val playback: QueueState,
    private val playbackCoordinator: PlaybackController,
    private val lyrics: LyricsCache,
    private val host: ProfileHost
) {
    val downloadController = SongDownloadController(context, scope, profile)

    private val detailCoordinator = ProfileDetailCoordinator(
        scope,
        profile,
        generationCoordinator,
        playback,
        playbackCoordinator,
        lyrics,
        host
    )

    private val player: PlayerActions
        get() = AppServices.player

    private val tracker: GenerationTracker
        get() = generationCoordinator.tracker

    fun download(work: MySong) {
        if (work.songId.isBlank()) return
        PageTracker.sendSongEvent(work.songId, "download", "mp3", "me")
        downloadController.openDownloadSheet(
            SongDownloadTarget(
                songId = work.songId,
                title = work.title,
                coverUrl = work.coverUrl,
                artistName = host.userName
            )
        )
    }

    fun dismiss() = downloadController.dismissSheet()

    fun currentUserId(): String = host.userId

    fun applyMyBatch(result: ProfileBatchMutationResult) {
        Logger.d("ProfileBatch", "apply result count=${result.acknowledgedIds.size}")
        val ids = result.acknowledgedIds.toSet()
        // An empty acknowledgement changes nothing: no status update, counter bump or refresh.
        if (ids.isEmpty()) return
        // Every acknowledged id is blocked and removed from publishedItems in both branches.
        profile.blockedIds.addAll(ids)
        profile.publishedItems.removeAll { it.songId in ids }
        // A published batch only hides the songs; otherwise they are dropped everywhere.
        if (result.published) {
            ids.forEach { id -> updateSong(id) { it.copy(visible = false) } }
        } else {
            profile.worksItems.removeAll { it.songId in ids }
            profile.collectedItems.removeAll { it.songId in ids }
            profile.likedItems.removeAll { it.songId in ids }
            ids.forEach { id ->
                tracker.songStates.remove(id)
                player.removeTrack(id)
            }
        }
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
        val workSnapshot = profile.workGenerations.map { it.withoutRemovedSongs() }
        profile.workGenerations.clear()
        // Drop generations left with no named songs unless they are still active.
        profile.workGenerations.addAll(workSnapshot.filter { it.countNamedSongs() > 0 || it.isActive })

        val generationSnapshot = tracker.generations.map { it.withoutRemovedSongs() }
        tracker.generations.clear()
        tracker.generations.addAll(generationSnapshot.filter { it.countNamedSongs() > 0 || it.isActive })

        // statusById maps every song bizId to its generation's shared state. Collapsing by
        // generationId rewrites each generation once, then re-keys it only by the songs it still
        // holds. Songs removed from a generation lose their entry.
        val statusSnapshot = tracker.statusById.values
            .distinctBy { it.generationId }
            .map { it.withoutRemovedSongs() }
        tracker.statusById.clear()
        statusSnapshot.forEach { state ->
            state.songs.forEach { song -> tracker.statusById[song.bizId] = state }
        }
        // This runs in both branches, so a published batch also clears the per-song states.
        ids.forEach { id -> tracker.songStates.remove(id) }
        tracker.registerGenerations(statusSnapshot)

        if (!result.published) {
            tracker.idsByGeneration.replaceAll { _, values -> values.filterNot { it in ids } }
            ids.forEach { id ->
                tracker.slotIdsBySong.remove(id)
                tracker.durationsBySong.remove(id)
            }
        }

        profile.worksStatus = if (profile.worksItems.isEmpty() && profile.workGenerations.isEmpty()) LoadState.Empty else LoadState.Content
        profile.publishedStatus = if (profile.publishedItems.isEmpty()) LoadState.Empty else LoadState.Content
        // Both counters move only after every list and map above has been rewritten.
        tracker.startedAt++
        tracker.version++
        host.refreshTab(ProfileTab.Works)
    }

    fun findSong(songId: String): MySong? = (profile.worksItems + profile.publishedItems).firstOrNull { it.songId == songId }

    fun isSaved(song: Song): Boolean {
        val id = song.songId ?: return false
        if (playback.title == "profile:collected") {
            // In the collected queue a song missing from collectedItems counts as saved.
            return profile.collectedItems.firstOrNull { it.songId == id }?.let(minePlaylistActions::isSongEnabled) ?: true
        }
        return findSong(id)?.collected == true
    }

    fun isOwnSong(song: Song): Boolean {
        val userId = host.userId
        if (userId.isEmpty()) return false
        val ownerId = song.userId
        // Ownership holds if the song carries this user's id or is found in works or published
        // items. It is never owned when no user id is known.
        if (!ownerId.isNullOrEmpty() && ownerId == userId) return true
        val id = song.songId
        return !id.isNullOrEmpty() && findSong(id) != null
    }

    /**
     * True only when the id is present in publishedItems.
     */
    fun isInWorks(song: Song): Boolean =
        song.songId?.let { id -> profile.publishedItems.any { it.songId == id } } == true

    fun isEditable(song: Song): Boolean = when (playback.title) {
        "profile:works" -> true
        "profile:collected" -> true
        "profile:liked", "profile:published" -> false
        else -> song.songId?.let(::findSong)?.let { !it.visible } ?: false
    }

    fun canAdd(song: Song): Boolean =
        playback.title !in setOf("profile:works", "profile:published", "profile:collected") &&
            !(host.userId.isNotEmpty() && song.userId == host.userId) &&
            song.songId?.let(::findSong) == null

    fun toggleLike(song: Song, togglePublicLike: (Song) -> Unit) {
        // Songs that are not editable go to the caller's public like handler instead.
        if (!isEditable(song)) return togglePublicLike(song)
        val id = song.songId ?: return
        if (playback.title == "profile:collected") {
            profile.collectedItems.firstOrNull { it.songId == id }?.let { minePlaylistActions.toggleSong(it) }
            return
        }
        val value = findSong(id) ?: return
        toggleSave(value)
    }

    fun toggleSongSave(song: Song) {
        val id = song.songId ?: return
        findSong(id)?.let { toggleSave(it) }
    }

    fun toggleSave(work: MySong) {
        if (!host.ensureLoggedIn()) return
        // Prefer the copy in worksItems so the toggle direction follows the latest collected flag
        // rather than a possibly stale caller copy. Fall back to the argument when the song is not
        // listed there.
        val current = profile.worksItems.firstOrNull { it.songId == work.songId } ?: work
        // add returns false when the id is already pending, so each song has at most one save or
        // dislike request in flight. The set is shared with toggleDislike, so the two cannot
        // overlap. The finally block frees the id on success, failure or cancellation.
        if (!interactions.pendingSongIds.add(work.songId)) return
        PageTracker.sendSongEvent(work.songId, "save", if (current.collected) "remove" else "add", "me")
        scope.launch {
            try {
                when (val result = AppServices.communityRepository.setCollected(work.songId, !current.collected)) {
                    is Result2.Success -> {
                        val collected = result.value.isCollected
                        updateSong(work.songId) { it.copy(collected = collected) }
                        if (!collected) profile.collectedItems.removeAll { it.songId == work.songId }
                        else if (current.disliked) {
                            val disliked = AppServices.communityRepository.setDisliked(work.songId, false)
                            if (disliked is Result2.Success) updateSong(work.songId) { it.copy(disliked = disliked.value.isDisliked) }
                        }
                        // Collected is refreshed only on add; on removal the list was already
                        // pruned locally.
                        if (collected) host.refreshTab(ProfileTab.Collected)
                        host.showToast(host.getString(if (collected) ResourceIds.added_to_profile else ResourceIds.saved_short))
                    }
                    is Result2.Failure -> host.showToast(host.getString(ResourceIds.collect_failed))
                }
            } finally {
                interactions.pendingSongIds.remove(work.songId)
            }
        }
    }

    fun toggleDislike(work: MySong, withToast: Boolean, onResult: (Boolean) -> Unit) {
        if (!host.ensureLoggedIn()) return
        val current = profile.worksItems.firstOrNull { it.songId == work.songId } ?: work
        if (!interactions.pendingSongIds.add(work.songId)) return
        PageTracker.sendSongEvent(work.songId, "dislike", if (current.disliked) "remove" else "add", "me")
        scope.launch {
            try {
                when (val result = AppServices.communityRepository.setDisliked(work.songId, !current.disliked)) {
                    is Result2.Success -> {
                        val disliked = result.value.isDisliked
                        updateSong(work.songId) { it.copy(disliked = disliked) }
                        if (disliked && current.collected) {
                            val collected = AppServices.communityRepository.setCollected(work.songId, false)
                            if (collected is Result2.Success) {
                                updateSong(work.songId) { it.copy(collected = collected.value.isCollected) }
                                profile.collectedItems.removeAll { it.songId == work.songId }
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

    fun deleteWork(work: MySong) {
        if (work.songId.isBlank()) return
        // Removal is optimistic. If the server refuses, only worksItems and the tracker song state
        // are put back; published, collected and liked lists stay without the song.
        val removedState = tracker.songStates.remove(work.songId)
        profile.worksItems.removeAll { it.songId == work.songId }
        profile.publishedItems.removeAll { it.songId == work.songId }
        profile.collectedItems.removeAll { it.songId == work.songId }
        profile.likedItems.removeAll { it.songId == work.songId }
        scope.launch {
            val deleted = AppServices.workRepository.deleteSong(work.songId)
            host.showToast(host.getString(if (deleted) ResourceIds.deleted else ResourceIds.delete_failed))
            if (deleted) {
                player.removeTrack(work.songId)
            } else {
                // Restore the optimistic removal.
                if (profile.worksItems.none { it.songId == work.songId }) {
                    profile.worksItems.add(work)
                }
                if (removedState != null) {
                    tracker.songStates[work.songId] = removedState
                }
            }
        }
    }

    fun unpublishSong(song: Song, onSuccess: () -> Unit) {
        val id = song.songId?.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            // On failure local state is left untouched.
            if (!AppServices.workRepository.unpublishSong(id)) {
                host.showToast(host.getString(ResourceIds.unpublish_failed))
                return@launch
            }
            updateSong(id) { it.copy(visible = false) }
            profile.publishedItems.removeAll { it.songId == id }
            host.refreshTab(ProfileTab.Works)
            host.showToast(host.getString(ResourceIds.unpublished))
            onSuccess()
        }
    }

    fun openPublish(work: MySong) {
        if (work.visible) {
            host.showToast(host.getString(ResourceIds.already_public))
            return
        }
        if (host.ensureLoggedIn()) {
            profile.openPublishForm(work)
        }
    }

    fun openPublishFromDetail(detail: SongDetail) {
        val work = detailCoordinator.findWork(detail)
        if (work != null) {
            openPublish(work)
        }
    }

    suspend fun publish(work: MySong, title: String, cover: String, coverUrl: String?): PublishResult {
        if (work.visible) {
            host.showToast(host.getString(ResourceIds.already_public))
            // An already visible work returns without a network call and gives the same result as
            // a submission under review.
            return PublishResult(true, false)
        }
        PageTracker.sendSongEvent(work.songId, "publish", page = "me")
        AnalyticsEvents.consumePending(work.songId, "publish")?.let { TelemetryHub.report(it) }
        Logger.d("PublishDraft", "stage=submit, songId=${work.songId}, coverFilled=${cover.isNotBlank()}")
        val submitTracker = SubmitTracker(
            "publish",
            work.songId,
            work.taskId ?: "",
            "",
            ProfileEvents.describeTitle(title),
            cover != (work.coverId ?: ""),
            "publish_form"
        )
        submitTracker.start()
        val content = PublishSongContent(title, work.prompt ?: "", work.lyrics ?: "", cover, emptyList())
        when (val result = AppServices.communityRepository.publishSong(work.songId, content)) {
            is Result2.Success -> {
                val outcome = result.value
                // accepted and approved maps to success/approved, accepted alone to
                // reviewing/pending, anything else to failed/unknown with reason invalid_response.
                val status = when {
                    outcome.accepted && outcome.approved -> "success"
                    outcome.accepted -> "reviewing"
                    else -> "failed"
                }
                val reason = if (outcome.accepted) "none" else "invalid_response"
                val review = when {
                    outcome.accepted && outcome.approved -> "approved"
                    outcome.accepted -> "pending"
                    else -> "unknown"
                }
                submitTracker.finish(status, reason, review)
                // This runs on every Success response. publishedBySong keeps the server's accepted
                // flag separately.
                updateSong(work.songId) {
                    it.copy(title = title, coverUrl = coverUrl ?: it.coverUrl, coverId = cover, visible = true)
                }
                interactions.publishedBySong[work.songId] = outcome.accepted
                profile.activeDetail?.takeIf { it.info?.songId == work.songId }?.let {
                    it.title = title
                    it.published = true
                }
                host.refreshTab(ProfileTab.Works)
                host.refreshTab(ProfileTab.Published)
                profile.blockedIds.add(work.songId)
                if (outcome.approved) {
                    return PublishResult(true, true)
                }
                host.showToast(host.getString(ResourceIds.publish_reviewing))
                return PublishResult(true, false)
            }
            is Result2.Failure -> {
                host.showToast(host.getString(ResourceIds.publish_failed))
                submitTracker.finish("failed", ProfileEvents.errorCode(result.error), "unknown")
                return PublishResult(false, false)
            }
        }
    }

    suspend fun uploadCover(bytes: ByteArray, fileName: String, mimeType: String): String? =
        runCatching { host.uploadCover(bytes, fileName, mimeType) }.getOrNull()

    fun playWork(work: MySong, showPlayer: Boolean = false, handOff: Boolean = false) {
        if (work.takenDown) return
        // Stop the current playback and clear playlist and album context before any selection. If
        // selection then fails, playback stays stopped.
        playbackCoordinator.stop()
        playback.playlistContext = null
        playback.albumContext = null
        val sourceKey = when (profile.selectedTab) {
            ProfileTab.Works -> "profile:works"
            ProfileTab.Published -> "profile:published"
            ProfileTab.Collected -> "profile:collected"
            ProfileTab.Liked -> "profile:liked"
        }
        val candidates: List<MySong> = when (profile.selectedTab) {
            ProfileTab.Works -> host.worksForPlayback()
            ProfileTab.Published -> profile.publishedItems
            else -> listOf(work)
        }
        val selection = PlaybackSelector.select(candidates, work.songId)
            ?: PlaybackSelector.select(listOf(work), work.songId)
            ?: return
        for (song in selection.songs) {
            lyrics.putLyrics(song.songId, song.lyrics, song.prompt)
            lyrics.putAlignedLyrics(song.songId, song.alignedLyrics, song.alignedLyricsKey)
        }
        playback.songsById = selection.songs.associate { it.songId to toSong(it) }
        val current = player.queueState.value
        playback.currentSong = playback.songsById[work.songId]
        // The same song from the same tab is already queued: only toggle it.
        if (current.queueSourceKey == sourceKey && current.currentTrack?.trackId == work.songId) {
            if (!handOff) {
                player.togglePlayback()
            }
        } else {
            // Songs that are taken down or lack an audio URL are dropped from the queue.
            player.playQueue(selection.songs.mapNotNull(::playbackTrack), selection.startIndex, sourceKey, true)
        }
        if (handOff) {
            val songs = selection.songs.map { toSong(it) }
            // Falls back to the first song if the work is not in the list.
            val index = songs.indexOfFirst { it.songId == work.songId }.takeIf { it >= 0 } ?: 0
            host.playSongs(songs, index)
            return
        }
        if (showPlayer) {
            playback.expanded = true
        }
    }

    fun addSongsToTab(tab: ProfileTab, songs: List<MySong>) {
        val key = when (tab) {
            ProfileTab.Works -> "profile:works"
            ProfileTab.Published -> "profile:published"
            ProfileTab.Collected -> "profile:collected"
            ProfileTab.Liked -> "profile:liked"
        }
        val current = player.queueState.value
        // Tracks are appended only when the live queue came from this tab.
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

    fun refreshDetail(detail: SongDetail) {
        detailCoordinator.refreshDetail(detail)
    }

    fun clearDetail() {
        detailCoordinator.clearDetail()
    }

    fun findWork(detail: SongDetail): MySong? = detailCoordinator.findWork(detail)

    fun deleteDetail(detail: SongDetail) {
        detailCoordinator.deleteDetail(detail)
    }

    fun openDetail(work: MySong, onOpened: () -> Unit = {}): Boolean =
        detailCoordinator.openDetail(work, onOpened)

    fun openGenerationDetail(task: MyGeneration, songId: String?): Boolean =
        detailCoordinator.openGenerationDetail(task, songId)

    fun openSongDetail(songId: String?, generationId: String?) {
        detailCoordinator.openSongDetail(songId, generationId)
    }

    fun closeDetail() {
        detailCoordinator.closeDetail()
    }

    fun playDetail(detail: SongDetail, songId: String) {
        detailCoordinator.playDetail(detail, songId)
    }

    fun shareDetail(detail: SongDetail) {
        detailCoordinator.shareDetail(detail)
    }

    fun downloadDetail(detail: SongDetail) {
        detailCoordinator.downloadDetail(detail)
    }

    fun renameDetail(detail: SongDetail, title: String, onSuccess: () -> Unit) {
        detailCoordinator.renameDetail(detail, title, onSuccess)
    }

    fun seekDetail(detail: SongDetail, songId: String, positionMs: Long) {
        detailCoordinator.seekDetail(detail, songId, positionMs)
    }

    fun saveDetail(detail: SongDetail) {
        detailCoordinator.saveDetail(detail)
    }

    fun dislikeDetail(detail: SongDetail) {
        detailCoordinator.dislikeDetail(detail)
    }

    private fun updateSong(songId: String, update: (MySong) -> MySong) {
        profile.updateSong(songId, update)
    }

    private fun primeLyrics(song: MySong) {
        lyrics.putLyrics(song.songId, song.lyrics, song.prompt)
        lyrics.putAlignedLyrics(song.songId, song.alignedLyrics, song.alignedLyricsKey)
    }

    private fun toSong(song: MySong): Song = Song(
        id = song.songId.hashCode(),
        title = song.title,
        artistName = host.userName,
        description = song.prompt ?: "",
        albumName = host.getString(ResourceIds.my_works),
        tags = emptyList(),
        coverUrl = song.coverUrl,
        audioUrl = song.audioUrl,
        songId = song.songId,
        durationMs = song.durationMs,
        isLiked = song.isLiked,
        likeCount = song.likeCount,
        createdAt = song.createdAt,
        userAvatar = host.avatarUrl,
        playCount = song.playCount.takeIf { it > 0L },
        position = song.position
    )

    private fun playbackTrack(song: MySong): PlaybackTrack? {
        // Taken-down songs and those with a blank or missing audio URL yield no track.
        if (song.takenDown) return null
        val source = song.audioUrl?.takeIf { it.isNotBlank() } ?: return null
        return PlaybackTrack(
            trackId = song.songId,
            title = song.title,
            artistName = host.userName,
            source = MediaSource(source, song.songId, MediaKind.ProgressiveAudio),
            artworkUrl = song.coverUrl,
            durationHint = song.durationMs
        )
    }
}
