/*
 * Turns taps on playlists, explore feed items, ranked slots and popular templates into player
 * commands. Each entry point builds Song items, derives a queue key such as "playlist:<id>",
 * "rank:<slotId>" or "profile:<id>", and compares it with the player's queueState. That check,
 * together with the current track id, decides whether to toggle play/pause, continue without
 * restart, or replace the queue. Most paths reset the session through clearSession before touching
 * the player, then typically record an ActivePlaybackSource and ask the host to open, refresh or
 * dismiss the player view.
 */
package app.playback

import app.AppServices
import app.analytics2.AnalyticsEvents
import app.analytics2.RecommendSourceCache
import app.analytics2.TelemetryHub
import app.comments.CommentScreenState
import app.comments.PlaylistType
import app.home2.HomeController
import app.home2.Song
import app.playback2.PlayerActions
import app.resources.AppStrings
import community.PlaylistSong
import feed.SongDetail

/**
 * Reads playlist songs through playlistCoordinator and the selected reply through playlist, and
 * writes the selected Song and meta into playback. View changes such as playAt, dismissPlayer and
 * refreshPlayer go to host.
 */
internal class FeedController(
    private val feed: HomeController,
    private val playlist: CommentScreenState,
    private val playlistCoordinator: app.comments.PlaybackController,
    private val playback: QueueState,
    private val playbackCoordinator: PlaybackController,
    private val host: ImageProvider,
) {
    // Looked up on each access instead of being captured at construction.
    private val player: PlayerActions get() = AppServices.instance.playbackController

    /**
     * Toggles the player when its queue already comes from this playlist and, if songId is given,
     * is on that song; otherwise it opens the page through startPlayback. A blank or null id never
     * matches, so it always goes to startPlayback, and the session is reset on both paths.
     */
    fun openPlaylistPage(
        title: String,
        sub: String,
        desc: String,
        id: String?,
        dresses: Boolean,
        cover: String?,
        songId: String?,
    ) {
        playbackCoordinator.clearSession()
        val feedItem = id?.takeUnless { it.isBlank() }?.let { "playlist:$it" }
        val scoreboard = player.queueState.value
        // A null songId accepts any current track; e.g. songId "s1" only matches while the current
        // trackId is "s1".
        val rockerMatch = songId == null || scoreboard.currentTrack?.trackId == songId
        if (feedItem != null && scoreboard.queueSourceKey == feedItem && scoreboard.currentTrack != null && rockerMatch) {
            player.togglePlayPause()
            return
        }
        val kanban = playlistCoordinator
        kanban.startPlayback(title, sub, desc, id, dresses, true, songId, cover, false, false)
    }

    /**
     * Queues one playlist song through playNext and returns false when the index is out of range
     * or the song is not playable. single() throws unless toPlayerItems yields exactly one item
     * for the one-song list.
     */
    fun playOnly(index: Int): Boolean {
        val l = playlistCoordinator.getQueueSongs().getOrNull(index)?.takeIf { it.isPlayable } ?: return false
        val q = playbackCoordinator.toPlayerItems(listOf(toFeedItem(l, index))).single()
        player.playNext(listOf(q))
        return true
    }

    /**
     * Starts at the first playable song. With current and cover false, a queue already keyed to
     * this playlist is continued without restart instead of being replaced (see playSongAt).
     */
    fun resumePlayback() {
        val x = playlistCoordinator.getQueueSongs()
        val ahead = x.indexOfFirst { it.isPlayable }
        if (ahead < 0) return
        playSongAt(ahead, cover = false, replaying = false, current = false, stopWhenActive = false)
    }

    /**
     * Uses the same branch choice as resumePlayback but for the given index, and opens the player
     * view at that song through host.playAt instead of refreshing it.
     */
    fun playAt(index: Int) = playSongAt(index, current = false, stopWhenActive = true)

    /**
     * Picks a random playable index, avoiding the song now playing when another exists. Setting
     * cover true forces the replace-queue branch of playSongAt, where replaying turns shuffle on.
     */
    fun playRandom() {
        val who = playlistCoordinator.getQueueSongs()
        val getUser = who.indices.filter { who[it].isPlayable }.takeIf(List<Int>::isNotEmpty) ?: return
        val class_ = player.queueState.value.currentTrack?.trackId
        // E.g. playable indices [0, 2, 3] with songs[2] current leave [0, 3]. If only index 2 is
        // playable, the filter is empty and [2] is used.
        val x = getUser.filter { who[it].songId != class_ }.ifEmpty { getUser }
        playSongAt(x.random(), cover = true, replaying = true, current = true, stopWhenActive = false)
    }

    fun playAll() {
        val x = playlistCoordinator.getQueueSongs()
        val type = x.indexOfFirst { it.isPlayable }.takeIf { it >= 0 } ?: return
        // The telemetry id falls back from playlistId to sourceSlotId to title, each skipped when
        // blank. It is built apart from playSongAt's queue key, which uses only playlistId or
        // title without blank checks, so the two can differ.
        val map = playlist.selectedReply
            ?.playlistId
            ?.takeIf(String::isNotBlank)
            ?: playlist.selectedReply?.sourceSlotId?.takeIf(String::isNotBlank)
            ?: playlist.selectedReply?.title?.takeIf(String::isNotBlank)
            ?: "unknown"
        TelemetryHub.instance.track(
            AnalyticsEvents.playbackQueueAction("play_all", "playlist:$map", null, null, null, null)
        )
        playAt(type)
    }

    /** Opens the recommended slot's playlist page, seeded with its preview songs. */
    fun openRecommendPlaylist(slotId: String) {
        // Unknown slot ids are ignored; the rank source is cached before the page opens.
        val x = feed.playlists.firstOrNull { it.slotId == slotId } ?: return
        RecommendSourceCache.putRankSource(
            slotId = x.slotId,
            playlistId = x.refId,
            title = x.title,
        )
        // A blank refId is passed on as null.
        val id = x.refId?.takeUnless { it.isBlank() }
        val kanban = playlistCoordinator
        kanban.startPlayback(
            x.title,
            "",
            x.subtitle.orEmpty(),
            id,
            true,
            coverUrl = x.coverUrl,
            showLoading = false,
            firstLoad = true,
            presentation = PlaylistType.Recommendation,
            sourceSlotId = slotId,
            initialSongs = x.previewSongs.map { item -> toSong(item) },
        )
    }

    /**
     * Plays a song from the explore feed under the key "explore:category:<cursor>". The selection
     * is matched by songId when it has one and by numeric id otherwise; a song not found in songs
     * is ignored.
     */
    fun openFeedItem(
        selected: Song,
        songs: List<Song> = this.feed.items,
        cursor: String? = this.feed.currentId,
        cover: Boolean = false,
    ) {
        val x = songs.indexOfFirst { k ->
            if (selected.songId != null) selected.songId == k.songId
            else selected.id == k.id
        }.takeIf { it >= 0 } ?: return
        // The track key is the songId, or "explore-feed-<id>" for a song without one, e.g. id 7
        // gives "explore-feed-7". It is compared both to playback.label and to the player's
        // current trackId.
        val type = selected.songId ?: "explore-feed-${selected.id}"

        // Already the selected feed track: nothing to do.
        if (type == playback.label && playback.isHovering) {
            return
        }

        // The isActiveSource result only matters with cover set; in that case the view opens on
        // the song without touching the queue.
        if (isActiveSource(
                sourceId = type,
                active = playback.label,
                isPlaying = playback.isVisible,
                isLoading = playback.isHovering,
            )
            && cover
        ) {
            host.playAt(songs, x)
            return
        }

        // Read before clearSession, so dismissPlayer below gets the value from before this call.
        val cfg = playback.isLoading
        playbackCoordinator.clearSession()
        // A null cursor gives "explore:category:", so every call without a cursor shares one key.
        val code = "explore:category:${cursor ?: ""}"

        val scoreboard = player.queueState.value
        // A different source or a different track both replace the queue with restartIfActive
        // true, starting at index x.
        if (scoreboard.queueSourceKey == code) {
            if (scoreboard.currentTrack?.trackId == type) {
                // Same queue and same track: with cover set playback starts, otherwise play and
                // pause toggle.
                if (cover) player.play() else player.togglePlayPause()
            } else {
                playback.selected = selected
                player.playFromSource(
                    tracks = playbackCoordinator.toPlayerItems(songs),
                    startIndex = x,
                    sourceKey = code,
                    restartIfActive = true,
                )
            }
        } else {
            playback.selected = selected
            player.playFromSource(
                tracks = playbackCoordinator.toPlayerItems(songs),
                startIndex = x,
                sourceKey = code,
                restartIfActive = true,
            )
        }
        // Recorded on every path that gets this far, including the play/pause toggle.
        playbackCoordinator.setSource(
            ActivePlaybackSource(
                type = "EXPLORE_CATEGORY",
                id = cursor,
            )
        )
        // With cover, the player view opens on the song; otherwise it is dismissed with the
        // isLoading value read earlier.
        if (cover) {
            host.playAt(songs, x)
        } else {
            host.dismissPlayer(cfg)
        }
    }

    /**
     * Public wrapper over buildFeedItem that takes the song first and the index last.
     */
    fun toFeedItem(song: PlaylistSong, index: Int): Song = buildFeedItem(index, song)

    /**
     * Plays the song at index from the current queue list after dropping unplayable songs. Same
     * key and track with current true and cover false toggles; same key with current false and
     * cover false plays without restart. Anything else replaces the host queue and restarts,
     * turning shuffle on when replaying is set. stopWhenActive chooses host.playAt over
     * refreshPlayer.
     */
    fun playSongAt(
        index: Int,
        cover: Boolean = false,
        replaying: Boolean = false,
        current: Boolean = true,
        stopWhenActive: Boolean = false,
    ) {
        val x = buildSelection(playlistCoordinator.getQueueSongs(), index) ?: return
        val type = playback.isLoading
        playbackCoordinator.clearSession()
        // Uses the filtered position for the "app-" fallback, the same -2000 - index number
        // buildFeedItem gives as id; e.g. startIndex 1 without a songId gives "app--2001".
        val code = resolveName(x.songs[x.startIndex], x.startIndex)
        val oneTo = player.queueState.value
        // Queue key from playlistId, else title, else empty, giving just "playlist:" when the
        // selected reply has neither.
        val io = (playlist.selectedReply?.playlistId ?: playlist.selectedReply?.title).orEmpty()
        val x2 = "playlist:$io"
        val within = oneTo.queueSourceKey == x2
        val ties = within && oneTo.currentTrack?.trackId == code
        // Ids are numbered by position in the filtered list, matching startIndex.
        val zips = x.songs.mapIndexed { y, item -> buildFeedItem(y, item) }

        if (ties && !cover && current) {
            player.togglePlayPause()
        } else if (within && !current && !cover) {
            player.playFromSource(
                tracks = playbackCoordinator.toPlayerItems(zips),
                startIndex = x.startIndex,
                sourceKey = x2,
                restartIfActive = false,
            )
        } else {
            host.replaceQueue(x.songs)
            playback.selected = zips[x.startIndex]
            player.playFromSource(
                tracks = playbackCoordinator.toPlayerItems(zips),
                startIndex = x.startIndex,
                sourceKey = x2,
                restartIfActive = true,
            )
            if (replaying) player.setShuffle(true)
        }
        // The source is recorded only when the selected reply has a playlistId, even though the
        // key may come from the title.
        playlist.selectedReply?.playlistId?.let { id ->
            playbackCoordinator.setSource(
                ActivePlaybackSource(
                    type = "PLAYLIST",
                    id = id,
                    isPublic = playlist.selectedReply?.isPublic == true,
                )
            )
        }
        if (stopWhenActive) {
            host.playAt(zips, x.startIndex)
        } else {
            host.refreshPlayer(type, playlist.firstLoad)
        }
    }

    /** Opens the slot's playlist page when it has a ref id and the chosen song exists;
     *  otherwise replaces the player queue with the slot's preview songs and plays the
     *  chosen one. */
    fun openRankedSlot(slotId: String, itemIndex: Int) {
        // Unknown slot ids are ignored, and the rank source is cached before either path.
        val x = feed.playlists.firstOrNull { it.slotId == slotId } ?: return
        RecommendSourceCache.putRankSource(
            slotId = x.slotId,
            playlistId = x.refId,
            title = x.title,
        )
        if (!x.refId.isNullOrBlank()) {
            // Clamping keeps the lookup in range, e.g. itemIndex 9 with three preview songs picks
            // the last one. With no preview songs getOrNull returns null and the queue path below
            // returns early too.
            val item = x.previewSongs.getOrNull(
                itemIndex.coerceIn(0, (x.previewSongs.size - 1).coerceAtLeast(0))
            )
            if (item != null) {
                openPlaylistPage(x.title, "", "", x.refId, true, x.coverUrl, item.songId)
                return
            }
        }
        // This local feed shadows the HomeController property, and entries are numbered by preview
        // position.
        val feed = x.previewSongs.mapIndexed { y, item -> toFeedEntry(y, item) }
        // The early return is needed because coerceIn on an empty indices range throws.
        if (feed.isEmpty()) return
        val type = playback.isLoading
        playbackCoordinator.clearSession()
        host.preloadSongs(x.previewSongs)
        val a = itemIndex.coerceIn(feed.indices)
        val selected = feed[a]
        val code = "rank:$slotId"
        val oneTo = player.queueState.value
        // Same key and same song toggles play/pause; anything else restarts the queue at the
        // clamped index.
        if (oneTo.queueSourceKey == code) {
            if (oneTo.currentTrack?.trackId == selected.songId) player.togglePlayPause()
            else {
                playback.selected = selected
                player.playFromSource(playbackCoordinator.toPlayerItems(feed), a, code, true)
            }
        } else {
            playback.selected = selected
            player.playFromSource(playbackCoordinator.toPlayerItems(feed), a, code, true)
        }
        playbackCoordinator.setSource(
            ActivePlaybackSource(
                type = "EXPLORE_HOT",
                id = slotId,
            )
        )
        // Dismisses the view with isLoading as read before clearSession.
        host.dismissPlayer(type)
    }

    /**
     * Only opens the player view on the slot's preview songs at the clamped cursor; this method
     * makes no player or playbackCoordinator call. An empty preview list returns first, since
     * coerceIn would throw on an empty range.
     */
    fun playSlotAt(slotId: String, cursor: Int) {
        val item = feed.playlists.firstOrNull { it.slotId == slotId } ?: return
        RecommendSourceCache.putRankSource(
            slotId = item.slotId,
            playlistId = item.refId,
            title = item.title,
        )
        val feed = item.previewSongs.mapIndexed { y, current -> toFeedEntry(y, current) }
        if (feed.isEmpty()) return
        host.playAt(feed, cursor.coerceIn(feed.indices))
    }

    /** Plays a popular template's sample song as a one-song queue. */
    fun openPopularTemplate(slotId: String) {
        // Requires a template that has a sample song with a non-null songId.
        val item = feed.popularTemplates.firstOrNull { it.slotId == slotId } ?: return
        val feed = item.song ?: return
        val song = toFeedEntry(0, feed).takeUnless { it.songId == null } ?: return
        playbackCoordinator.clearSession()
        host.preloadSongs(listOf(feed))
        RecommendSourceCache.putSlotSource(slotId, item.templateBizId)
        val source = "popular-template:$slotId"
        val oneTo = player.queueState.value
        // Unlike the other entry points, a matching key never pauses. The song restarts only when
        // another track is current or the player is not playing; otherwise it keeps running.
        if (oneTo.queueSourceKey == source) {
            if (oneTo.currentTrack?.trackId != song.songId || !oneTo.isPlaying) {
                playback.selected = song
                player.playFromSource(playbackCoordinator.toPlayerItems(listOf(song)), 0, source, true)
            }
        } else {
            playback.selected = song
            player.playFromSource(playbackCoordinator.toPlayerItems(listOf(song)), 0, source, true)
        }
        playbackCoordinator.setSource(
            ActivePlaybackSource(
                type = "POPULAR_TEMPLATE",
                id = slotId,
            )
        )
        // A non-blank templateBizId is passed on as the label of the opened song.
        val x = item.templateBizId?.trim()?.takeIf { it.isNotEmpty() }
        if (x == null) host.playAt(listOf(song), 0)
        else host.playAtWithLabel(listOf(song), 0, x)
    }

    /**
     * Plays a profile playlist under the key "profile:<lowercased id>". Ids that differ only in
     * case share one queue key, while the recorded source keeps the id as given.
     */
    fun openPlaylist(
        songs: List<PlaylistSong>,
        index: Int,
        playlistId: String,
        stopWhenActive: Boolean,
        replaying: Boolean = false,
        onOpened: () -> Unit = {},
    ) {
        val x = buildSelection(songs, index) ?: return
        playbackCoordinator.clearSession()

        val x2 = x.songs[x.startIndex]
        val code = resolveName(x2, x.startIndex)
        val io = playlistId.lowercase()
        val x3 = "profile:$io"
        val zips = x.songs.mapIndexed { y, item -> buildFeedItem(y, item) }
        // Maps songId to Song for every song that has one; a repeated songId keeps the later
        // entry.
        val movies = zips.mapNotNull { track ->
            track.songId?.let { it to track }
        }.toMap()
        playback.meta = movies
        // Set before the branch, so it changes even when the call only toggles play/pause.
        playback.selected = zips[x.startIndex]

        val oneTo = player.queueState.value
        if (oneTo.queueSourceKey == x3) {
            if (oneTo.currentTrack?.trackId == code) {
                // With replaying, the same track is started again without restart instead of being
                // paused.
                if (replaying) {
                    player.playFromSource(
                        tracks = playbackCoordinator.toPlayerItems(zips),
                        startIndex = x.startIndex,
                        sourceKey = x3,
                        restartIfActive = false,
                    )
                } else {
                    player.togglePlayPause()
                }
            } else {
                player.playFromSource(
                    tracks = playbackCoordinator.toPlayerItems(zips),
                    startIndex = x.startIndex,
                    sourceKey = x3,
                    restartIfActive = true,
                )
            }
        } else {
            player.playFromSource(
                tracks = playbackCoordinator.toPlayerItems(zips),
                startIndex = x.startIndex,
                sourceKey = x3,
                restartIfActive = true,
            )
        }
        playbackCoordinator.setSource(
            ActivePlaybackSource(
                type = "PLAYLIST",
                id = playlistId,
                isPublic = false,
            )
        )
        // onOpened runs only on the replaying path; with neither flag set the view is left
        // unchanged.
        if (replaying) {
            // Opens the player at the selected song's position, the same index the queue starts at.
            val queue = x.startIndex
            host.playAt(zips, queue)
            onOpened()
        } else if (stopWhenActive) {
            host.dismissPlayer(true)
        }
    }

    /**
     * Ids run -2000, -2001 and so on by position, and a blank songId becomes null. Both text
     * fields come from string resources.
     */
    private fun buildFeedItem(
        index: Int,
        song: PlaylistSong,
    ): Song {
        return Song(
            id = -2000 - index,
            title = song.title,
            artist = song.artist,
            sub = host.resolveString(AppStrings.playlistSongSubtitle, song.playCount),
            src = host.resolveString(AppStrings.playlistSongSource),
            lyrics = emptyList(),
            coverUrl = song.coverUrl,
            audioUrl = song.audioUrl,
            songId = song.songId?.takeUnless { it.isBlank() },
            durationMs = song.durationMs,
            liked = song.liked,
            likeCount = song.likeCount,
            userId = song.authorId,
            ownerAvatarUrl = song.artistAvatarUrl,
            playCount = song.playCount,
        )
    }

    /**
     * A blank songId falls back the same way as a null one.
     */
    private fun resolveName(song: PlaylistSong, index: Int): String =
        song.songId?.takeIf(String::isNotBlank) ?: "app-${-2000 - index}"

    /**
     * Clamps index into the list, drops unplayable songs and remaps the index into what remains.
     * Returns null for an empty list or when the clamped song is unplayable. E.g. [A, B
     * unplayable, C] with index 2 gives [A, C] starting at 1, index 1 gives null, and index 9 is
     * clamped to 2.
     */
    private fun buildSelection(list: List<PlaylistSong>, index: Int): PlaylistSelection? {
        if (list.isEmpty()) return null
        val current = index.coerceIn(list.indices)
        val filtered = list.withIndex().filter { item -> item.value.isPlayable }
        val indexInFilter = filtered.indexOfFirst { item -> item.index == current }
        if (indexInFilter < 0) return null
        return PlaylistSelection(
            songs = filtered.map { item -> item.value },
            startIndex = indexInFilter,
        )
    }

    private data class PlaylistSelection(
        val songs: List<PlaylistSong>,
        val startIndex: Int,
    )

    /**
     * Converts a preview detail into a playlist song marked visible, with no added time.
     */
    private fun toSong(item: SongDetail): PlaylistSong = PlaylistSong(
        songId = item.songId,
        title = item.title,
        authorId = item.authorId,
        artist = item.authorNickname,
        artistAvatarUrl = item.authorAvatarUrl,
        coverUrl = item.coverUrl,
        audioUrl = item.audioUrl,
        durationMs = item.durationMs,
        liked = item.liked,
        disliked = item.disliked,
        visible = true,
        addedAt = null,
        playCount = item.playCount,
        likeCount = item.likeCount,
    )

    /**
     * Unlike buildFeedItem, the id is the plain position, songId is passed through without a blank
     * check, and src is the author nickname.
     */
    private fun toFeedEntry(index: Int, item: SongDetail): Song = Song(
        id = index,
        title = item.title,
        artist = item.authorNickname,
        sub = host.resolveString(AppStrings.rankedSongSubtitle, item.playCount),
        src = item.authorNickname,
        lyrics = emptyList(),
        coverUrl = item.coverUrl,
        audioUrl = item.audioUrl,
        songId = item.songId,
        durationMs = item.durationMs,
        liked = item.liked,
        likeCount = item.likeCount,
        commentCount = item.commentCount,
        userId = item.authorId,
        playCount = item.playCount,
    )
}
