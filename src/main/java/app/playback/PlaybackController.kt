/*
 * Connects the app's screen state to the shared player: it starts playback from a saved resume
 * point, the home feed, a playlist, a category or a single shared song, and mirrors the player's
 * queue into QueueState. The player is reached through AppServices on every access, while
 * QueueState is the one mutable object that all methods read and write. startObservers copies each
 * player queue update into that state, and most commands check the mirrored flags before they act.
 * bootstrapPlayback runs its selection once per session, and clearSession cancels it.
 * reportProgress, called on a 5-second loop and on release, saves the resume position.
 */
package app.playback

import app.AppServices
import app.home2.RecommendationSettler
import app.home2.RecommendationStarter
import app.home2.Song
import app.log.AppLogger
import app.playback2.PlaybackResumeSnapshot
import app.playback2.MediaKind
import app.playback2.MediaSource
import app.playback2.PlaybackEvent
import app.playback2.PlaybackTrack
import app.playback2.PlayerActions
import app.playback2.PrefetchPreferencesHolder
import app.playback2.RepeatMode2
import app.resources.ResourceIds
import app.share.result.Result2
import feed.ContentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The coroutines started here run in the supplied scope, and their Job handles are kept in state
 * so that later calls can cancel and replace them.
 */
class PlaybackController(
        private val scope: CoroutineScope,
        private val state: QueueState,
        private val lyrics: SongStateManager,
        private val host: HostCallbacks,
        private val highlightStart: RecommendationStarter
) {
    /**
     * Resolved again on each access, so every call goes to whatever controller AppServices holds
     * at that moment.
     */
    private val player: PlayerActions get() = AppServices.instance.playbackController

    fun jumpToEntry(millis: Long) = player.jumpToEntry(millis)

    val position: Long get() = AppServices.instance.audioEngine.positionMs.value
    val playbackFlow get() = AppServices.instance.audioEngine.playbackSnapshot
    val queueFlow get() = AppServices.instance.audioEngine.positionMs

    /**
     * With neither a song nor active playback this clears isLoading through hidePlayer; in every
     * other case it sets isLoading.
     */
    fun setActive(hasSong: Boolean, isPlaying: Boolean) {
        if (!hasSong && !isPlaying) hidePlayer() else state.isLoading = true
    }

    fun getState(): QueueState = state

    /**
     * pendingIndex becomes 0 when the home list has songs and null when it is empty, so
     * canShowMiniPlayer then stays false.
     */
    private fun resetState() {
        state.listener = null
        state.lastTap = null
        state.index = 0
        state.pendingIndex = host.songs.indices.firstOrNull()
        state.isVisible = false
        state.columnCount = 0
    }

    fun canShowMiniPlayer() = state.isCompleted && state.isPaused && state.pendingIndex != null

    /**
     * Returns null for an empty player queue, and uses index 0 when currentIndex falls outside the
     * queue. Each queue entry is matched to a Song in a fixed order: the home selection, then the
     * home list, then the cached meta map, and last a Song built from the track itself. IDs
     * compare as songId or "app-" plus id, so a song with id 7 and no songId matches track
     * "app-7".
     */
    val queueWithIndex: Pair<List<Song>, Int>? get() {
        val queueState = player.queueState.value
        val queue = queueState.queue
        if (queue.isEmpty()) return null

        val activeIndex = queueState.currentIndex.takeIf { it in queue.indices } ?: 0
        val homeSelection = findHomeSong(host.songs)

        val mappedQueue = queue.map { queueItem ->
            var matchedSong: Song? = null
            if (homeSelection != null && (homeSelection.songId ?: "app-" + homeSelection.id) == queueItem.track.trackId) {
                matchedSong = homeSelection
            }

            if (matchedSong == null) {
                matchedSong = host.songs.firstOrNull { (it.songId ?: "app-" + it.id) == queueItem.track.trackId }
            }

            if (matchedSong == null) {
                matchedSong = state.meta[queueItem.track.trackId]
            }

            if (matchedSong == null) {
                matchedSong = queueItem.track.fromTrack(host.getString(ResourceIds.queue_song_subtitle))
            }
            matchedSong
        }

        return Pair(mappedQueue, activeIndex)
    }

    /**
     * False when the index is out of range or the song has no audio URL, since such a song can
     * never become the player's current track.
     */
    fun isCurrent(index: Int): Boolean {
        val song = host.songs.getOrNull(index) ?: return false
        if (song.audioUrl.isNullOrBlank()) return false
        return player.queueState.value.currentTrack?.trackId == (song.songId ?: "app-" + song.id)
    }

    /**
     * Any earlier collectors are cancelled first, so calling this again replaces the observers
     * instead of adding duplicates.
     */
    fun startObservers() {
        state.pendingJob?.cancel()
        state.pendingJob = scope.launch {
            player.playerState.collect { playbackEvent ->
                if (playbackEvent is PlaybackEvent.Error && playbackEvent.reason == "playback_network_unavailable") {
                    host.showToast(host.getString(ResourceIds.playback_network_unavailable))
                }
            }
        }

        state.nextJob?.cancel()
        state.nextJob = scope.launch {
            player.queueState.collect { queueState ->
                val trackKey = queueState.currentTrack?.trackId ?: "none"
                AppLogger.debug(
                    "HHPlaybackDiag",
                    "ui_player_state track=$trackKey source=${queueState.queueSourceKey ?: "none"} " +
                        "isPlaying=${queueState.isPlaying} buffering=${queueState.isBuffering} queueSize=${queueState.queue.size} " +
                        "startedLatch=${state.isCompleted} bootstrapResolved=${state.isEnabled}"
                )
                // These fields mirror the latest player snapshot, and the methods further down
                // read them instead of querying the player.
                state.queue = queueState.queue
                state.startTime = queueState.currentItem?.uid
                state.label = queueState.currentTrack?.trackId
                state.title = queueState.queueSourceKey
                state.buffering = queueState.isBuffering
                // isPaused is true whenever the player has a current track, and next, previous,
                // seekPlayer and togglePlayPause all use it to decide whether to reach the player.
                state.isPaused = queueState.currentTrack != null
                // Gives 2 for repeat-one, 1 for shuffle and 0 otherwise, and repeat-one wins when
                // shuffle is also on. cyclePlaybackMode relies on these same three values.
                state.lastIndex = if (queueState.repeatMode == RepeatMode2.One) 2 else if (queueState.shuffle) 1 else 0

                if (!state.isPaused) return@collect

                if (queueState.isPlaying && !state.isCompleted) {
                    val trackLabel = queueState.currentTrack?.trackId ?: "none"
                    AppLogger.info(
                        "HHPlaybackDiag",
                        "minibar_latch=opened track=$trackLabel source=${queueState.queueSourceKey ?: "none"} bootstrapResolved=${state.isEnabled}"
                    )
                }
                // Nothing in this class ever sets isCompleted back to false, so after the first
                // playing snapshot the mini-player condition only depends on a track and a pending
                // index.
                if (queueState.isPlaying) state.isCompleted = true
                state.isVisible = queueState.isPlaying
                state.durationMillis = queueState.durationMs

                queueState.currentTrack?.let { track ->
                    lyrics.requestPlayback(track.trackId)
                    lyrics.notifyQueue(track.trackId)

                    // The home list index is looked up only for the "home-feed" source, or when no
                    // source key exists and the listener is HOME_FEED. Any other source gives -1.
                    val activeIdx = when {
                        queueState.queueSourceKey == "home-feed" ||
                            (queueState.queueSourceKey == null && state.listener?.type == "HOME_FEED") ->
                            host.songs.indexOfFirst { (it.songId ?: "app-" + it.id) == track.trackId }
                        else -> -1
                    }
                    // The track is outside the home list, so a Song is chosen for display from the
                    // cache, then the selected song if its ID matches, then one built from the
                    // track.
                    if (activeIdx < 0) {
                        val localSong = state.selected?.takeIf {
                            (it.songId ?: "app-" + it.id) == track.trackId
                        }
                        state.pendingItem = state.meta[track.trackId] ?: localSong ?: track.fromTrack(host.getString(ResourceIds.queue_song_subtitle))
                    } else {
                        state.pendingItem = null
                        // The scroll is skipped when the index equals columnCount. Below this,
                        // with 20 home songs, indices 17, 18 and 19 each trigger loadMore.
                        if (activeIdx != state.columnCount) host.scrollTo(activeIdx)
                        // Ask for the next page when playback gets close to the end of the home list.
                        if (activeIdx >= host.songs.size - 3) host.loadMore()
                    }
                }
            }
        }
    }

    fun findHomeSong(homeSongs: List<Song>): Song? {
        return state.selected ?: homeSongs.getOrNull(state.pendingIndex ?: 0)
    }

    /**
     * Does nothing without a listener or a current track. While a resume offset is pending, that
     * offset is saved in place of the live position, capped at the duration. For example, an
     * offset of 90000 with a duration of 60000 gives a target of 60000: a position of 59500
     * reaches 59000, so the offset is cleared and 59500 is saved, while a position of 10000 saves
     * 60000.
     */
    fun reportProgress() {
        val listener = state.listener ?: return
        val queueState = player.queueState.value
        val track = queueState.currentTrack ?: return
        var progress = position
        val resumeTap = state.lastTap
        if (resumeTap != null) {
            // A pending resume offset is reported until playback has caught up with it.
            val cap = state.durationMillis.takeIf { it > 0L }
            val target = if (cap != null) resumeTap.coerceAtMost(cap) else resumeTap
            if (progress >= (target - 1000L).coerceAtLeast(0L)) state.lastTap = null
            else progress = target
        }
        PrefetchPreferencesHolder.getPreferences()?.saveResumeState(listener.type, listener.id, listener.isPublic, track.trackId, queueState.currentIndex.coerceAtLeast(0), progress)
    }

    /**
     * Starts at the saved songId when it is found, keeping the saved position. Otherwise it clamps
     * the saved index into the list and starts at 0 ms, so index 12 in a list of 5 becomes 4. The
     * empty check comes first because coerceIn needs a non-empty range.
     */
    private fun startPlayback(list: List<Song>, source: PlaybackResumeSnapshot, resume: ActivePlaybackSource): Boolean {
        if (list.isEmpty()) return false
        val matchedIndex = list.indexOfFirst { it.songId == source.songId }
        val resolvedRaw: Int = if (matchedIndex >= 0) matchedIndex else source.songIndex.coerceIn(list.indices)
        val offsetMs = if (matchedIndex >= 0) source.positionMs else 0L
        // Home-feed songs are shown from the home list itself, so no separate pending item is kept
        // for them.
        state.pendingItem = if (resume.type == "HOME_FEED") null else list[resolvedRaw]
        state.isVisible = false
        // The pending resume offset is stored only when positive, so reportProgress then keeps
        // saving that offset until the player reaches it.
        state.listener = resume; state.lastTap = if (offsetMs > 0L) offsetMs else null
        if (resume.type == "HOME_FEED") {
            player.resumeQueueWithSource(
                tracks = toPlayerItems(list),
                startIndex = resolvedRaw,
                positionMs = offsetMs,
                sourceKey = "home-feed",
                queuePolicy = RecommendationSettler.defaultPolicy()
            )
        } else {
            player.resumeQueue(toPlayerItems(list), resolvedRaw, offsetMs)
        }
        return true
    }

    /**
     * A blank tag counts as no tag and loads the default home page. A tag that is not in host.tags
     * returns false without any request.
     */
    private suspend fun exploreCategory(source: PlaybackResumeSnapshot): Boolean {
        val tag = source.sourceId?.takeIf { it.isNotBlank() }
        val result = if (tag == null || tag in host.tags) {
            AppServices.instance.playerRepository.loadHome(cursor = null, tag = tag)
        } else {
            return false
        }
        if (result.status == ContentState.ERROR || result.status == ContentState.NETWORK_ERROR) return false
        val page = result.page
        val songs = page.songs.mapIndexed { index, detail ->
            detail.fromDetail(index, host.getString(ResourceIds.song_play_count, detail.playCount))
        }
        val nextTag = tag ?: page.currentTag
        val nextCursor = page.nextCursor
        // More pages are reported only when the page says so and also gives a usable cursor.
        val hasMore = page.hasMore && !nextCursor.isNullOrBlank()
        host.showCategory(nextTag, songs, nextCursor, hasMore)
        return startPlayback(
            songs,
            source,
            ActivePlaybackSource("EXPLORE_CATEGORY", nextTag)
        )
    }

    /**
     * For public playlists a copy already held by the host is used before the repository is asked.
     * Private playlists always load from the repository, and a missing ID or any non-success
     * result gives false.
     */
    private suspend fun playPlaylist(source: PlaybackResumeSnapshot): Boolean {
        val id = source.sourceId?.takeIf { it.isNotBlank() } ?: return false
        val result = if (source.sourceIsPublic) {
            host.findPlaylist(id)?.let { Result2.Success(it) }
                ?: AppServices.instance.playlistRepository.getAllPlaylistSongs(id)
        } else {
            AppServices.instance.playlistRepository.getUserPlaylistSongs(id)
        }
        if (result !is Result2.Success) return false
        val songs = result.value.items.mapIndexed { index, song ->
            song.fromSummary(index, host.getString(ResourceIds.playlist_song_subtitle))
        }
        return startPlayback(
            songs,
            source,
            ActivePlaybackSource("PLAYLIST", id, source.sourceIsPublic)
        )
    }

    /**
     * A saved source that is not the home feed is tried first. When it fails or is absent, the
     * home feed is started if the host has one, and state is reset when neither path plays.
     */
    private suspend fun bootstrap() {
        val activeSource = PrefetchPreferencesHolder.getPreferences()?.getResumeState()
            ?.takeIf { HomeFeedFilter.isNotHomeFeed(it.sourceType) }
        if (activeSource != null && dispatchSource(activeSource)) return
        if (!host.hasHomeFeed() || !startHomeFeed()) resetState()
    }

    /**
     * HOME_FEED and unknown types return false so that bootstrap falls through to the home-feed
     * path.
     */
    private suspend fun dispatchSource(source: PlaybackResumeSnapshot) = when (source.sourceType) {
        "HOME_FEED" -> false
        "EXPLORE_HOT" -> startPlayback(
            host.hotSongs,
            source,
            ActivePlaybackSource("EXPLORE_HOT")
        )
        "PLAYLIST" -> playPlaylist(source)
        "EXPLORE_CATEGORY" -> exploreCategory(source)
        else -> false
    }

    /**
     * Rebuilds the meta cache on every call: entries whose IDs are still in the player's queue are
     * kept, and each given song is then added or overwrites its entry. Tracks use the same songId
     * or "app-" ID rule as the matching code above, and a missing audio URL becomes an empty
     * string.
     */
    fun toPlayerItems(songs: List<Song> = host.songs): List<PlaybackTrack> {
        val queueIds = player.queueState.value.queue.map { it.track.trackId }.toSet()
        state.meta = buildMap {
            putAll(state.meta.filterKeys { it in queueIds })
            songs.forEach { put(it.songId ?: "app-${it.id}", it) }
        }
        return songs.map { song ->
            PlaybackTrack(
                trackId = song.songId ?: "app-${song.id}",
                title = song.title,
                artist = song.artist,
                audio = MediaSource(
                    url = song.audioUrl.orEmpty(),
                    cacheKey = song.songId ?: "app-${song.id}",
                    kind = MediaKind.ProgressiveAudio
                ),
                coverUrl = song.coverUrl,
                durationMs = song.durationMs
            )
        }
    }

    /**
     * Starting a new request cancels the previous one. A failed load, a null song or a blank URL
     * only shows a toast. Otherwise the lyrics data is stored and the song is played alone under
     * the source key "share:" plus its ID.
     */
    fun prepareSong(songId: String, onPrepared: (Song) -> Unit) {
        state.tertiaryJob?.cancel()
        state.tertiaryJob = scope.launch {
            when (val detailResult = AppServices.instance.songRepository.getSongInfo(songId)) {
                is Result2.Failure -> host.showToast(host.getString(ResourceIds.song_load_failed))
                is Result2.Success -> {
                    val song = detailResult.value
                    val streamUrl = song?.audioUrl?.trim().orEmpty()
                    if (song == null || streamUrl.isEmpty()) {
                        host.showToast(host.getString(ResourceIds.song_load_failed))
                        return@launch
                    }
                    val title = song.title?.trim()?.takeIf { it.isNotEmpty() } ?: host.getString(ResourceIds.untitled_song)
                    val artist = song.creatorNickname?.trim()?.takeIf { it.isNotEmpty() } ?: host.getString(ResourceIds.default_artist_name)
                    lyrics.updateSources(songId, song.lyrics, song.prompt)
                    lyrics.storeSongInfo(songId, song.timedLyrics, song.instrumental)
                    // This cancels any running bootstrap so it cannot replace this song, and it
                    // marks bootstrap as started and resolved so it is not launched again.
                    clearSession()
                    state.listener = null
                    state.lastTap = null

                    val item = PlaybackTrack(
                        trackId = songId,
                        title = title,
                        artist = artist,
                        audio = MediaSource(
                            url = streamUrl,
                            cacheKey = songId,
                            kind = MediaKind.ProgressiveAudio
                        ),
                        coverUrl = song.coverUrl,
                        durationMs = song.durationMs
                    )
                    // The Song is built with the hash of the string ID as its numeric id, and this
                    // is what onPrepared receives.
                    val detailSong = Song(
                        id = songId.hashCode(),
                        title = title,
                        artist = artist,
                        sub = song.prompt.orEmpty(),
                        src = artist,
                        lyrics = emptyList(),
                        coverUrl = song.coverUrl,
                        audioUrl = streamUrl,
                        songId = songId,
                        durationMs = song.durationMs,
                        prompt = song.prompt,
                        userId = song.creatorUserId,
                        ownerAvatarUrl = song.creatorAvatarUrl
                    )

                    state.pendingItem = detailSong
                    player.playFromSource(listOf(item), 0, "share:$songId", restartIfActive = true)
                    onPrepared(detailSong)
                }
            }
        }
    }

    /**
     * Starts at the first song with an audio URL: if songs 0 and 1 have none and song 2 has one,
     * playback starts at 2. When no song has audio it returns false and nothing changes.
     */
    private fun startHomeFeed(): Boolean {
        val songs = host.songs
        val index = songs.indexOfFirst {
            !it.audioUrl.isNullOrBlank()
        }
        if (index < 0) return false
        state.pendingItem = null
        state.index = index
        state.pendingIndex = index
        state.columnCount = index
        state.isVisible = true
        state.listener = ActivePlaybackSource("HOME_FEED")
        state.lastTap = null
        highlightStart.playAt(
            tracks = toPlayerItems(songs),
            index = index
        ) {
            setSource(ActivePlaybackSource("HOME_FEED"))
        }
        return true
    }

    /**
     * Clears any pending resume offset and saves progress right away under the new source.
     */
    fun setSource(source: ActivePlaybackSource) {
        state.listener = source
        state.lastTap = null
        reportProgress()
    }

    /**
     * Out-of-range indices are ignored. isVisible is set only when the song is not already current
     * and cannot be played.
     */
    fun playIndex(index: Int) {
        if (index < 0 || index >= host.songs.size) return
        state.index = index
        state.pendingIndex = index
        state.isLoading = true
        if (!isCurrent(index) && !playFromList(index)) state.isVisible = true
    }

    /**
     * The whole home list is queued, and the index stays valid because toPlayerItems keeps the
     * list order.
     */
    fun playFromList(index: Int): Boolean {
        val song = host.songs.getOrNull(index) ?: return false
        if (song.audioUrl.isNullOrBlank()) return false
        player.playFrom(this.toPlayerItems(), index)
        return true
    }

    /**
     * isInitialized records whether isLoading was set before it is cleared, so clearCurrent can
     * restore it.
     */
    fun playSong(song: Song) {
        song.songId?.takeIf { it.isNotBlank() }?.let { lyrics.requestPlayback(it, true) }
        state.isInitialized = state.isLoading
        state.selected = song
        state.isLoading = false
    }

    /**
     * When the home-feed queue is already on this song it only seeks and plays. seekPlayer works
     * here because a current track means isPaused is true. Otherwise the home queue is rebuilt
     * only after bootstrap has resolved, and only if the song is found with a non-blank URL.
     */
    fun resumeSongAt(song: Song, positionMillis: Long) {
        val songId = song.songId ?: return
        val queueState = player.queueState.value
        if (queueState.queueSourceKey == "home-feed" && queueState.currentTrack?.trackId == songId) {
            seekPlayer(positionMillis)
            player.play()
            return
        }
        if (state.isEnabled) {
            val items = toPlayerItems(host.songs)
            val index = items.indexOfFirst { it.trackId == songId }
            if (index >= 0 && items[index].audio.url.isNotBlank()) {
                player.playWithOptions(items, index, positionMillis.coerceAtLeast(0L), "home-feed", RecommendationSettler.defaultPolicy())
                setSource(ActivePlaybackSource("HOME_FEED"))
            }
        }
    }

    /**
     * The next mode is computed from the mirrored value. With a current track the player cycles
     * and the observer then updates lastIndex; without one the value is only stored here. The
     * toast text is picked from the list by nextMode, which is 0 to 2.
     */
    fun cyclePlaybackMode() {
        val nextMode = (state.lastIndex + 1) % 3
        if (state.isPaused) player.cyclePlayMode() else state.lastIndex = nextMode
        host.showToast(
            host.getString(
                listOf(
                    ResourceIds.playback_mode_sequential,
                    ResourceIds.playback_mode_shuffle,
                    ResourceIds.playback_mode_repeat_one
                )[nextMode]
            )
        )
    }

    /**
     * Undoes playSong, and sets isLoading again only when playSong had found it set.
     */
    fun clearCurrent() {
        state.selected = null
        if (state.isInitialized) { state.isInitialized = false; state.isLoading = true }
    }

    fun togglePlayPause() { if (state.isPaused) player.togglePlayPause() else state.isVisible = !state.isVisible }

    fun seekPlayer(millis: Long) { if (state.isPaused) player.seekTo(millis) }

    fun hidePlayer() { state.isLoading = false }

    fun startAnimating() { state.isAnimating = true }

    fun hideQueue() { state.isAnimating = false }

    fun previous() { if (state.isPaused) player.previous() }

    fun next() { if (state.isPaused) player.next() }

    /**
     * Progress is saved before the jobs are cancelled, so the last position is still written when
     * the screen goes away.
     */
    fun release() {
        highlightStart.cancelPending()
        reportProgress()
        state.secondaryJob?.cancel()
        state.primaryJob?.cancel()
        state.pendingJob?.cancel()
        state.nextJob?.cancel()
    }

    /**
     * Runs only while the host is attached and resumed, and only once, because isDragging stays
     * true afterwards. The finally block marks bootstrap as resolved even when it fails or is
     * cancelled, so resumeSongAt is not blocked forever.
     */
    fun bootstrapPlayback() {
        if (host.isAttached() && host.isResumed() && !state.isDragging) {
            state.isDragging = true
            AppLogger.debug("HHPlaybackDiag", "bootstrap=start ${host.currentSource}")
            state.primaryJob = scope.launch {
                try {
                    bootstrap()
                } finally {
                    state.isEnabled = true
                    val queueState = player.queueState.value
                    val trackLabel = queueState.currentTrack?.trackId ?: "none"
                    AppLogger.debug(
                        "HHPlaybackDiag",
                        "bootstrap=resolved ${host.currentSource} track=$trackLabel isPlaying=${queueState.isPlaying}"
                    )
                }
            }
        }
    }

    /**
     * Leaves both flags true, so bootstrapPlayback will not start again and home-feed resume stays
     * allowed.
     */
    fun clearSession() { state.primaryJob?.cancel(); state.primaryJob = null; state.isDragging = true; state.isEnabled = true }

    /**
     * Saves progress every 5 seconds until the scope is cancelled. Calling this again cancels the
     * earlier loop first.
     */
    fun startProgressSync() {
        state.secondaryJob?.cancel()
        state.secondaryJob = scope.launch { while (isActive) { delay(5000); reportProgress() } }
    }
}
