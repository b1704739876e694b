/*
 * Connects a profile song-detail screen to the player, the generation tracker and the song and
 * generation services. Opening a work or generation first looks for a MyGeneration in the tracker
 * cache and otherwise asks the generation API. The result is mapped to a CreationResultDetailEntry
 * and installed as profile.profileInfo. Playback builds a queue tagged "profile:works" and then
 * appends songs from the user's other generations in the background. Three jobs each hold at most
 * one pending load, and before writing their coroutines check that profileInfo is still the detail
 * they started for; reset cancels all three. Delete, unpublish and rename wait for the song
 * repository to succeed before patching the profile lists.
 */
package app.download

import app.AppServices
import app.generation.GenerationQueue
import app.generation.GenerationTracker
import app.playback.PlaybackController
import app.playback.QueueState
import app.playback.SongStateManager
import app.playback2.PlayerActions
import app.profile.CreationResultSong
import app.profile.CreationResultDetailEntry
import app.profile.GenerationMapper
import app.profile.MySong
import app.profile.PlayerViewModel
import app.resources.ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import music.create.CreateReferenceAudio
import music.create.MyGeneration

/**
 * The scope runs every load. The host supplies toasts, strings, mediaKey and sourceKey.
 */
internal class PlaybackSessionController(
    private val scope: CoroutineScope,
    private val profile: ProfileState,
    private val generationCoordinator: GenerationQueue,
    private val playback: QueueState,
    private val playbackCoordinator: PlaybackController,
    private val lyrics: SongStateManager,
    private val host: PlaybackContext
) {
    /**
     * Being a getter, this reads AppServices.player again on every use instead of storing it.
     */
    private val player: PlayerActions get() = AppServices.player
    private val generation: GenerationTracker get() = generationCoordinator.state
    /**
     * This is the background load that appends other generations to the queue. Replacing or
     * cancelling it stops that append.
     */
    private var searchJob: Job? = null
    private var detailJob: Job? = null
    private var reuseJob: Job? = null
    /**
     * Flattened songs of all generations, null until playDetail's first successful load and reused
     * by later ones. openEntry and reset clear it, and deleteWork filters the deleted song out.
     */
    private var tasks: List<CreationResultSong>? = null

    /**
     * Cancels all pending loads before clearing state, so none can write into a detail that
     * has just been closed. Also drops the cached generation list and clears the cover index.
     */
    fun reset() {
        searchJob?.cancel()
        detailJob?.cancel()
        reuseJob?.cancel()
        tasks = null
        profile.profileInfo = null
        profile.coverIndex = null
    }

    /**
     * Local state changes only after the repository reports success. The song is then removed from
     * all four profile lists, the status map, the cached tasks, the player queue and the detail.
     */
    fun deleteWork(detail: PlayerViewModel) {
        val current = detail.currentSong ?: return
        scope.launch {
            val repo = AppServices.songRepository
            val ok = repo.deleteSong(current.songId)
            if (!ok) {
                host.showToast(host.getString(ResourceIds.profile_delete_failed))
                return@launch
            }
            profile.worksItems.removeAll { it.songId == current.songId }
            profile.collectedItems.removeAll { it.songId == current.songId }
            profile.likedItems.removeAll { it.songId == current.songId }
            profile.playlists.removeAll { it.songId == current.songId }
            generation.songStates.remove(current.songId)
            tasks = tasks?.filter { it.songId != current.songId }
            player.removeTrack(current.songId)
            detail.removeCurrentSong()
            val state2 = detail.stateFlow.value
            // When the detail reports shouldClose after the removal, reset cancels its loads and
            // drops it as profileInfo.
            if (state2.shouldClose) {
                reset()
            }
            host.showToast(host.getString(ResourceIds.profile_delete_success))
        }
    }

    /**
     * Rejects an entry with a blank generationId, no songs or any blank songId, returning false
     * with state unchanged. Example: the profile queue is playing "s2", the entry holds s2, and
     * initialSongId is null, so the detail opens on s2; an explicit initialSongId always wins.
     */
    fun openEntry(entry: CreationResultDetailEntry): Boolean {
        if (entry.generationId.isBlank() || entry.songs.isEmpty()) return false
        if (entry.songs.any { it.songId.isBlank() }) return false
        // Any queue extension or cached song list belongs to the previous detail.
        searchJob?.cancel()
        tasks = null
        val state = player.queueState.value.takeIf { it.queueSourceKey == "profile:works" }
        val track = state?.currentTrack?.trackId
        // Keep the currently playing song selected if it belongs to this entry
        val trackId = if (track != null && entry.songs.any { it.songId == track }) {
            track
        } else {
            null
        }
        val resolved = entry.copy(initialSongId = entry.initialSongId ?: trackId)
        profile.profileInfo = PlayerViewModel(resolved)
        val info = profile.profileInfo ?: return false
        // Starts the price lookup for the song the new detail opened on.
        reuseSession(info)
        return true
    }

    /**
     * A cached generation is opened synchronously, and its result is returned. Otherwise the
     * method returns true at once and loads remotely, so true means the request was taken, not
     * that a detail opened. onOpened runs only after a successful open.
     */
    fun openWork(work: MySong, onOpened: () -> Unit): Boolean {
        val task = generation.statusById[work.songId]
            ?: generation.generations.firstOrNull { it.generationId == work.generationId || it.songs.any { song -> song.bizId == work.songId } }
        if (task != null) {
            return openTask(task, work.songId).also { if (it) onOpened() }
        }
        scope.launch {
            val id = work.generationId?.takeIf { it.isNotBlank() }
            // Fetches by generation id when there is one. If there is no id or that fetch finds no
            // match, it scans listMyGenerationsWithDetails(100) for a generation containing the
            // work's song.
            val result = id?.let { gid ->
                val list = AppServices.generationApi.batchGetNonBlankGenerations(listOf(gid))
                list.firstOrNull { it.generationId == gid }
            } ?: AppServices.generationApi.listMyGenerationsWithDetails(100).items.firstOrNull { item ->
                item.songs.any { it.bizId == work.songId }
            }
            val ok = result?.let { openTask(it, work.songId) } ?: false
            if (ok) {
                onOpened()
            } else {
                host.showToast(host.getString(ResourceIds.profile_work_load_failed))
            }
        }
        return true
    }

    /**
     * Fails on a blank generationId or when every song has a blank bizId. openEntry then also
     * fails if any mapped songId is blank.
     */
    fun openTask(task: MyGeneration, songId: String?): Boolean {
        if (task.generationId.isBlank()) return false
        if (task.songs.all { it.bizId.isBlank() }) return false
        // Active generations are handed to the generation queue through upsertTask before the
        // detail opens.
        if (task.isActive) {
            generationCoordinator.upsertTask(task)
        }
        return openEntry(GenerationMapper.mapGeneration(task, profile.worksItems, songId))
    }

    /**
     * Trimmed ids that end up empty count as absent, so taskId " " with songId "abc" searches by
     * "abc" only. The task id is tried first, both in the cache and remotely, and the song id is
     * used only when that lookup finds nothing.
     */
    fun openTaskByIds(songId: String?, taskId: String?) {
        val sid = songId?.trim()?.takeIf { it.isNotEmpty() }
        val tid = taskId?.trim()?.takeIf { it.isNotEmpty() }
        if (sid == null && tid == null) return
        val cached = (if (tid != null) {
            generation.generations.firstOrNull { it.generationId == tid }
        } else {
            null
        }) ?: if (sid != null) {
            generation.statusById[sid]
                ?: generation.generations.firstOrNull { it.songs.any { song -> song.bizId == sid } }
        } else {
            null
        }
        if (cached != null) {
            openTask(cached, sid)
            return
        }
        scope.launch {
            val result = tid?.let { id ->
                AppServices.generationApi.batchGetNonBlankGenerations(listOf(id)).firstOrNull { it.generationId == id }
            } ?: sid?.let { id ->
                AppServices.generationApi.listMyGenerationsWithDetails(100).items.firstOrNull { gen ->
                    gen.songs.any { it.bizId == id }
                }
            }
            val ok = result?.let { openTask(it, sid) } ?: false
            if (!ok) {
                host.showToast(host.getString(ResourceIds.profile_work_load_failed))
            }
        }
    }

    fun release() {
        searchJob?.cancel()
        player.pause()
    }

    /**
     * Drops the previous session and tap selection, then caches lyrics and song info for every
     * planned song before the player receives the queue. If buildQueue yields no plan, nothing
     * changes.
     */
    fun playDetail(detail: PlayerViewModel, songId: String, position: Long? = null) {
        searchJob?.cancel()
        val state = detail.stateFlow.value
        val list = state.songs.map { it.song }
        val plan = buildQueue(list, songId) ?: return
        playbackCoordinator.clearSession()
        playback.selected = null
        playback.lastTap = null
        plan.songs.forEach {
            lyrics.updateSources(it.songId, it.lyrics, it.prompt)
            lyrics.storeSongInfo(it.songId, it.timedLyrics, it.instrumental)
        }
        val items = plan.songs.map { it.toMediaRequest(host.mediaKey) }
        val current = player.queueState.value.currentTrack
        // When songId is already the current track, the queue is reloaded with play set to false.
        val play = current?.trackId != songId
        player.playFromSource(items, plan.startIndex, "profile:works", play)
        playback.pendingItem = plan.songs[plan.startIndex].toPlaybackItem(host)
        if (position != null) {
            // A negative position is clamped, so -500 seeks to 0.
            player.seekTo(position.coerceAtLeast(0))
        }
        // Captured before launching so the coroutine can tell whether the host changed while it
        // loaded.
        val sourceKey = host.sourceKey
        searchJob = scope.launch {
            // The cached songs are used when present. Otherwise listAllGenerations is mapped and
            // flattened, and a null result leaves nothing to append.
            val items = tasks ?: AppServices.generationApi.listAllGenerations()
                ?.flatMap { GenerationMapper.mapGeneration(it, profile.worksItems).songs }
            // Stops here if reset, openEntry or a newer playDetail cancelled the job during the
            // load.
            currentCoroutineContext().ensureActive()
            // Skip if the host or the opened detail changed while loading
            val active = sourceKey == host.sourceKey && profile.profileInfo === detail
            if (!active) return@launch
            if (items == null) return@launch
            tasks = items
            val state = player.queueState.value
            // The user may have switched to another queue source meanwhile, and only the profile
            // queue is extended.
            if (state.queueSourceKey != "profile:works") return@launch
            val songs = detail.stateFlow.value.songs
            val songById = songs.associate { it.song.songId to it.song }
            // Queued track ids go to filterHistory together with the loaded songs and the detail's
            // songs by id. Whatever it returns gets lyrics cached and is appended.
            val ids = state.queue.mapTo(LinkedHashSet()) { source -> source.track.trackId }
            val history = filterHistory(items, songById, ids)
            history.forEach { song ->
                lyrics.updateSources(song.songId, song.lyrics, song.prompt)
                lyrics.storeSongInfo(song.songId, song.timedLyrics, song.instrumental)
            }
            if (history.isNotEmpty()) {
                player.addTracks(history.map { song -> song.toMediaRequest(host.mediaKey) })
            }
        }
    }

    /**
     * If another track is current, this plays songId from the detail starting at position instead
     * of seeking.
     */
    fun seekTo(detail: PlayerViewModel, songId: String, position: Long) {
        val current = player.queueState.value.currentTrack
        if (current?.trackId != songId) {
            playDetail(detail, songId, position)
            return
        }
        player.seekTo(position.coerceAtLeast(0))
    }

    /**
     * After a successful unpublish, the song is hidden in works and collected, removed from
     * collected, unflagged in the detail, and the detail is reset.
     */
    fun removeCurrent(detail: PlayerViewModel) {
        val current = detail.currentSong ?: return
        scope.launch {
            val repo = AppServices.songRepository
            val ok = repo.unpublishSong(current.songId)
            if (!ok) {
                host.showToast(host.getString(ResourceIds.create_published_rollback))
                return@launch
            }
            updateWork(current.songId) { it.copy(visible = false) }
            profile.collectedItems.removeAll { it.songId == current.songId }
            detail.setSongFlag(false)
            reset()
            host.showToast(host.getString(ResourceIds.profile_remove_success))
        }
    }

    /**
     * coverIndex is cleared first, so the value from the previous song is not kept while this one
     * loads. A new call cancels the pending lookup.
     */
    fun reuseSession(detail: PlayerViewModel) {
        val current = detail.currentSong ?: return
        profile.coverIndex = null
        reuseJob?.cancel()
        reuseJob = scope.launch {
            val session = AppServices.generationApi.getSongRecipe(current.songId)
            if (session == null) return@launch
            val references = ArrayList<CreateReferenceAudio>()
            // Each reference is added with songId when it has one, otherwise with mediaId, and is
            // skipped when it has neither. A blank name becomes "audio" plus the 1-based index, so
            // a second reference with a blank name and mediaId "m" becomes ("audio2", mediaId =
            // "m").
            session.references.forEachIndexed { index, ref ->
                val refName = ref.ref.ifBlank { "audio${index + 1}" }
                val legacyId = ref.songId?.takeIf { it.isNotBlank() }
                val mediaId = ref.mediaId?.takeIf { it.isNotBlank() }
                when {
                    legacyId != null -> references.add(CreateReferenceAudio(refName, songId = legacyId))
                    mediaId != null -> references.add(CreateReferenceAudio(refName, mediaId = mediaId))
                }
            }
            val price = AppServices.generationApi.getPriceOrNull(
                prompt = session.prompt,
                batchSize = 1,
                instrumental = session.instrumental,
                source = "REUSE",
                sourceSongId = current.songId,
                refAudios = references
            )
            currentCoroutineContext().ensureActive()
            if (profile.profileInfo !== detail) return@launch
            // Receives the price's cost, or null when getPriceOrNull returns null.
            profile.coverIndex = price?.cost
        }
    }

    /**
     * Runs only if some of the detail's songs are in blockedIds and the generationId is not blank.
     * It refetches the generation and applies it to the detail.
     */
    fun pruneSelected(detail: PlayerViewModel) {
        val state = detail.stateFlow.value
        val ids = state.songs.map { it.song.songId }
        val blocked = ids.filter { profile.blockedIds.contains(it) }
        if (blocked.isEmpty()) return
        val gid = state.generationId
        if (gid.isBlank()) return
        detailJob?.cancel()
        detailJob = scope.launch {
            val gen = AppServices.generationApi.batchGetNonBlankGenerations(listOf(gid)).firstOrNull { it.generationId == gid }
                ?: return@launch
            currentCoroutineContext().ensureActive()
            if (profile.profileInfo !== detail) return@launch
            detail.applyGeneration(gen, profile.worksItems)
            // Removes only the ids matched before the fetch; ids blocked while it ran stay in the
            // set.
            profile.blockedIds.removeAll(blocked.toSet())
        }
    }

    /**
     * The title is trimmed and silently rejected when empty or longer than 50 characters, so "  Hi
     * " is saved as "Hi". The profile lists, the detail and the player track are updated only
     * after the repository confirms.
     */
    fun renameWork(detail: PlayerViewModel, title: String, onSuccess: () -> Unit) {
        val current = detail.currentSong ?: return
        val t = title.trim()
        if (t.isEmpty()) return
        if (t.length > 50) return
        scope.launch {
            val repo = AppServices.songRepository
            val ok = repo.isSongUpdated(current.songId, t)
            if (!ok) {
                host.showToast(host.getString(ResourceIds.create_title_update_failed))
                return@launch
            }
            updateWork(current.songId) { it.copy(title = t) }
            detail.renameSong(t)
            val song = detail.currentSong
            if (song != null) {
                player.promoteTrack(song.toMediaRequest(host.mediaKey))
            }
            onSuccess()
        }
    }

    /**
     * Acts only while the profile queue is loaded. Playable songs are promoted, finished but
     * unplayable ones are aborted, and all others are left alone.
     */
    fun prefetchTracks(detail: PlayerViewModel) {
        val state = detail.stateFlow.value
        val queue = player.queueState.value
        val sourceKey = if (queue.queueSourceKey == "profile:works") queue else null
        if (sourceKey == null) return
        state.songs.map { it.song }.forEach { song ->
            if (song.isPlayable) {
                player.promoteTrack(song.toMediaRequest(host.mediaKey))
            } else if (song.isFinished) {
                player.abortTransientTrack(song.songId)
            }
        }
    }

    /**
     * When the detail's song is already the player's track, this cancels the queue extension and
     * toggles pause; otherwise it starts playback from that song.
     */
    fun togglePlayback(detail: PlayerViewModel) {
        val current = detail.currentSong ?: return
        val queue = player.queueState.value
        val trackId = queue.currentTrack?.trackId
        if (trackId == current.songId) {
            searchJob?.cancel()
            player.togglePlayPause()
            return
        }
        playDetail(detail, current.songId)
    }

    fun toEntry(detail: PlayerViewModel): MySong? {
        val current = detail.currentSong ?: return null
        return current.toSongDetails()
    }

    /**
     * Applies block to the first match in worksItems and to the first in collectedItems
     * independently, and skips a list that lacks the song. Liked items and playlists are not
     * touched.
     */
    private fun updateWork(songId: String, block: (MySong) -> MySong) {
        val idxWorks = profile.worksItems.indexOfFirst { it.songId == songId }
        if (idxWorks >= 0) {
            profile.worksItems[idxWorks] = block(profile.worksItems[idxWorks])
        }
        val idxCollected = profile.collectedItems.indexOfFirst { it.songId == songId }
        if (idxCollected >= 0) {
            profile.collectedItems[idxCollected] = block(profile.collectedItems[idxCollected])
        }
    }
}
