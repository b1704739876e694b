/*
 * Holds the creation result detail screen's state in one StateFlow, seeded from an entry and
 * replaced by copying on every change. Playback runs on one-shot requests: a selection, a removal
 * or a refresh that changes playability stores a request with a fresh, increasing id, and the
 * consumer acknowledges it through clearCommand. applyGeneration merges refreshed generation data,
 * keeps songs removed here out and holds on to the selection when it can. Title, flag and option
 * edits rewrite only the matching song.
 */
package app.profile

import music.create.MyGeneration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns creation-result playback and selected-song actions.
 */
class PlayerViewModel(
    entry: CreationResultDetailEntry,
) {
    /**
     * Ids removed through removeCurrentSong; the set only grows, so later applyGeneration
     * refreshes cannot bring those songs back.
     */
    private val removedSongIds = mutableSetOf<String>()
    /**
     * Must stay declared above _state: properties initialize in order and _state's initializer
     * already calls createCommand, so a later declaration would reset the counter after the first
     * request and repeat ids.
     */
    private var nextCommandId = 0L

    /** The entry's songs without duplicate ids, as queue items. */
    private val queue: List<CreationResultSongItem> =
        entry.songs
            .distinctBy { it.songId }
            .withIndices()

    /**
     * Initial selection: initialSongId if it is in the queue, otherwise the first playable song,
     * otherwise the first song, or null for an empty queue.
     */
    private val currentSongId =
        entry.initialSongId
            ?.takeIf { selected -> queue.any { it.song.songId == selected } }
            ?: queue.firstOrNull { it.song.isPlayable }?.song?.songId
            ?: queue.firstOrNull()?.song?.songId

    /**
     * An initial Play request is issued only when the chosen song is playable; otherwise no
     * request is pending.
     */
    private val _state = MutableStateFlow(
        CreationResultDetailState(
            generationId = entry.generationId,
            generationStatus = entry.generationStatus,
            songs = queue,
            selectedSongId = currentSongId,
            playbackRequest =
                queue
                    .firstOrNull { it.song.songId == currentSongId }
                    ?.song
                    ?.takeIf { it.isPlayable }
                    ?.let { createCommand(PlaybackAction.Play, it.songId) },
        ),
    )
    val stateFlow: StateFlow<CreationResultDetailState> = _state.asStateFlow()
    val currentSong: CreationResultSong? get() = _state.value.findSelectedSong()

    /**
     * Only builds the request; callers store it in the new state, which replaces any request still
     * pending.
     */
    private fun createCommand(
        action: PlaybackAction,
        songId: String?,
    ): CreationResultPlaybackRequest {
        nextCommandId += 1
        return CreationResultPlaybackRequest(
            requestId = nextCommandId,
            command = action,
            songId = songId,
        )
    }

    fun clearCommand(commandId: Long) {
        val state = _state.value
        // A stale id leaves a newer request in place: with request 3 pending, clearCommand(2) does
        // nothing.
        if (state.playbackRequest?.requestId == commandId) {
            _state.value = state.copy(playbackRequest = null)
        }
    }

    fun applyGeneration(generation: MyGeneration, mySongs: List<MySong>) {
        val snapshot = _state.value
        // Updates for any other generation are ignored.
        if (generation.generationId != snapshot.generationId) return

        // Removed ids are dropped before deduplication and renumbering, so display indices stay
        // contiguous.
        val mappedSongs = GenerationMapper
            .mapGeneration(generation, mySongs)
            .songs
            .filterNot { it.songId in removedSongIds }
            .distinctBy { it.songId }
            .withIndices()
        // Same fallback order as the initial selection, applied to the refreshed list.
        val selectedSongId = snapshot.selectedSongId
            ?.takeIf { selected -> mappedSongs.any { it.song.songId == selected } }
            ?: mappedSongs.firstOrNull { it.song.isPlayable }?.song?.songId
            ?: mappedSongs.firstOrNull()?.song?.songId
        // Looked up in the previous list, so a song that was not there before counts as not
        // playable.
        val wasPlayable = selectedSongId
            ?.let { selected -> snapshot.songs.firstOrNull { it.song.songId == selected }?.song?.isPlayable == true }
            ?: false
        val isPlayable = selectedSongId
            ?.let { selected -> mappedSongs.firstOrNull { it.song.songId == selected }?.song?.isPlayable == true }
            ?: false

        _state.value = snapshot.copy(
            generationStatus = generation.status,
            songs = mappedSongs,
            selectedSongId = selectedSongId,
            playbackRequest =
                when {
                    // Only playability changes emit a command: a selected song that just became
                    // playable starts, one that stopped being playable pauses, and otherwise any
                    // pending request is kept.
                    isPlayable && !wasPlayable -> createCommand(PlaybackAction.Play, selectedSongId)
                    !isPlayable && wasPlayable -> createCommand(PlaybackAction.Pause, null)
                    else -> snapshot.playbackRequest
                },
        )
    }

    /** Marks the current song removed, preserving the neighboring slot index for stable selection. */
    fun removeCurrentSong() {
        val snapshot = _state.value
        // No selection, or a selected id missing from the list, leaves state untouched.
        val selectedId = snapshot.selectedSongId ?: return
        val removedIndex = snapshot.songs.indexOfFirst { it.song.songId == selectedId }
        if (removedIndex < 0) return

        // Recorded before the list is rebuilt, so later refreshes also exclude this song.
        removedSongIds += selectedId
        val remaining = snapshot.songs
            .filterNot { it.song.songId == selectedId }
            .map(CreationResultSongItem::song)
            .withIndices()
        // Removing the last song pauses playback and asks the screen to close.
        if (remaining.isEmpty()) {
            _state.value = snapshot.copy(
                songs = emptyList(),
                selectedSongId = null,
                playbackRequest = createCommand(PlaybackAction.Pause, null),
                shouldClose = true,
            )
            return
        }
        // The song now at the removed slot is selected, clamped to the end: removing index 2 of 3
        // selects index 1, and removing index 0 selects the former second song.
        val next = remaining[removedIndex.coerceAtMost(remaining.lastIndex)].song
        _state.value = snapshot.copy(
            songs = remaining,
            selectedSongId = next.songId,
            playbackRequest =
                if (next.isPlayable) {
                    createCommand(PlaybackAction.Play, next.songId)
                } else {
                    createCommand(PlaybackAction.Pause, null)
                },
        )
    }

    fun renameSong(title: String): Boolean {
        val trimmed = title.trim()
        // Rejects titles that are blank or over 50 characters after trimming; returns true once
        // validation passes, even if no song is selected.
        if (trimmed.isEmpty() || trimmed.length > 50) return false
        updateCurrentSong { it.withTitle(trimmed) }
        return true
    }

    /** Selects another song with exactly one play-or-pause command. */
    fun selectSong(songId: String) {
        val snapshot = _state.value
        // Reselecting the current song emits no command, and an unknown id is ignored on the next
        // line.
        if (songId == snapshot.selectedSongId) return
        val next = snapshot.songs.firstOrNull { it.song.songId == songId }?.song ?: return
        _state.value = snapshot.copy(
            selectedSongId = songId,
            playbackRequest =
                if (next.isPlayable) {
                    createCommand(PlaybackAction.Play, songId)
                } else {
                    createCommand(PlaybackAction.Pause, null)
                },
        )
    }

    fun setSongFlag(visible: Boolean) {
        updateCurrentSong { it.withFlag(visible) }
    }

    /** Applies like, dislike, collect and like-count changes to a song. */
    fun updateSongOptions(
        songId: String,
        liked: Boolean? = null,
        disliked: Boolean? = null,
        collected: Boolean? = null,
        likeCount: Int? = null,
    ) {
        // A null argument keeps that field's current value.
        updateSong(songId) {
            it.withOptions(
                liked = liked,
                disliked = disliked,
                collected = collected,
                likeCount = likeCount,
            )
        }
    }

    /**
     * Does nothing when no song is selected.
     */
    private fun updateCurrentSong(transform: (CreationResultSong) -> CreationResultSong) {
        val selectedId = _state.value.selectedSongId ?: return
        updateSong(selectedId, transform)
    }

    /**
     * Only the matching item's song is replaced; indices, selection and any pending playback
     * request stay as they were, and an unknown id changes nothing.
     */
    private fun updateSong(
        songId: String,
        transform: (CreationResultSong) -> CreationResultSong,
    ) {
        val snapshot = _state.value
        _state.value = snapshot.copy(
            songs = snapshot.songs.map { item ->
                if (item.song.songId == songId) item.copy(song = transform(item.song)) else item
            },
        )
    }

    private fun CreationResultSong.withTitle(title: String): CreationResultSong =
        copy(title = title)

    private fun CreationResultSong.withFlag(visible: Boolean): CreationResultSong =
        copy(visible = visible)

    private fun CreationResultSong.withOptions(
        liked: Boolean?,
        disliked: Boolean?,
        collected: Boolean?,
        likeCount: Int?,
    ): CreationResultSong =
        copy(
            liked = liked ?: this.liked,
            disliked = disliked ?: this.disliked,
            collected = collected ?: this.collected,
            likeCount = likeCount ?: this.likeCount,
        )
}

/** Numbers the songs for display, in list order starting at 1. */
private fun List<CreationResultSong>.withIndices(): List<CreationResultSongItem> = StatusParser.withIndices(this)
