package app.download

import app.home2.Song
import app.playback2.MediaKind
import app.playback2.MediaSource
import app.playback2.PlaybackTrack
import app.profile.CreationResultSong
import app.profile.MySong
import app.resources.ResourceIds

fun CreationResultSong.toPlaybackItem(playbackContext: PlaybackContext): Song = buildPlaybackItem(this, playbackContext)

fun filterHistory(
    history: List<CreationResultSong>,
    currentSongsById: Map<String, CreationResultSong>,
    queuedSongIds: Set<String>
): List<CreationResultSong> {
    val seen = queuedSongIds.toMutableSet()
    // History entries are replaced by their current copy before the playable check. Seeding seen
    // with the queued ids drops songs already queued and keeps only the first of any repeat, so
    // history [a, b, a] with queued {b} gives [a].
    return history.map { currentSongsById[it.songId] ?: it }.filter { it.isPlayable && seen.add(it.songId) }
}

fun CreationResultSong.toSongDetails(): MySong = buildSongDetails(this)

fun CreationResultSong.toMediaRequest(id: String): PlaybackTrack = buildMediaRequest(this, id)

fun buildQueue(songs: List<CreationResultSong>, selectedSongId: String): ImmediatePlaybackPlan? {
    val queue = songs.filter { it.isPlayable }.distinctBy { it.songId }
    // The index points into the filtered, de-duplicated queue, not into songs; songs [x
    // unplayable, y, y, z] with z selected give queue [y, z] and index 1. Returns null when the
    // selected song is missing or unplayable.
    val startIndex = queue.indexOfFirst { it.songId == selectedSongId }.takeIf { it >= 0 } ?: return null
    return ImmediatePlaybackPlan(queue = queue, selectedIndex = startIndex)
}

private fun buildPlaybackItem(m: CreationResultSong, context: PlaybackContext): Song =
    Song(
        id = m.songId.hashCode(),
        title = m.title,
        subtitle = context.label(),
        primaryText = m.prompt.orEmpty(),
        secondaryText = context.getString(ResourceIds.SONG_SECONDARY_TEXT),
        badges = emptyList(),
        thumbnailUrl = m.coverUrl,
        audioUrl = m.audioUrl?.takeIf { it.isNotBlank() } ?: m.streamUrl,
        trackId = m.songId,
        durationMs = m.durationMs,
        liked = m.isLiked,
        likeCount = m.likeCount,
        playlistId = null
    )

/**
 * A blank coverMediaId becomes null, and a blank or null audioUrl falls back to streamUrl.
 */
private fun buildSongDetails(m: CreationResultSong): MySong =
    MySong(
        id = m.songId,
        remoteId = null,
        title = m.title,
        style = m.tags,
        prompt = m.prompt,
        lyrics = m.lyrics,
        thumbnailUrl = m.coverUrl,
        coverMediaId = m.coverMediaId?.takeIf { it.isNotBlank() },
        audioUrl = m.audioUrl?.takeIf { it.isNotBlank() } ?: m.streamUrl,
        durationMs = m.durationMs,
        statusName = m.statusName,
        visible = m.visible,
        liked = m.isLiked,
        disliked = m.isDisliked,
        collected = m.isCollected,
        playCount = m.playCount,
        likeCount = m.likeCount,
        createdAtMs = m.createdAtMs,
        trigger = m.trigger,
        timedLyrics = m.timedLyrics,
        instrumental = m.instrumental,
        customMode = m.customMode,
        file = null,
        refAudios = m.refAudios
    )

/**
 * The URL falls back to streamUrl when audioUrl is blank or null, and to an empty string when both
 * are null.
 */
private fun buildMediaRequest(m: CreationResultSong, id: String): PlaybackTrack =
    PlaybackTrack(
        id = m.songId,
        title = m.title,
        subtitle = id,
        source = MediaSource(
            url = m.audioUrl?.takeIf { it.isNotBlank() } ?: m.streamUrl.orEmpty(),
            cacheKey = m.songId,
            kind = MediaKind.ProgressiveAudio
        ),
        thumbnailUrl = m.coverUrl,
        durationMs = m.durationMs
    )
