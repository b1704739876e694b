/*
 * Converts CreationResultSong records into the home Song, profile MySong and playback
 * PlaybackTrack models, and builds filtered lists and a start-position plan for playback. The
 * public functions delegate to private builders; each builder prefers a non-blank audioUrl and
 * otherwise falls back to streamUrl.
 */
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
    // Each entry is first swapped for its current version from currentSongsById, then kept only if
    // playable and its songId is new; seeding seen with queuedSongIds drops songs already queued.
    // Example: history [a, b, a] with queued {b} gives [a].
    return history.map { currentSongsById[it.songId] ?: it }.filter { it.isPlayable && seen.add(it.songId) }
}

fun CreationResultSong.toSongDetails(): MySong = buildSongDetails(this)

fun CreationResultSong.toMediaRequest(id: String): PlaybackTrack = buildMediaRequest(this, id)

internal fun buildQueue(songs: List<CreationResultSong>, selectedSongId: String): ImmediatePlaybackPlan? {
    val queue = songs.filter { it.isPlayable }.distinctBy { it.songId }
    // A selected id that is absent, or was removed as unplayable, gives -1 and so null. Example:
    // songs [x unplayable, y, y, z] with z selected give queue [y, z] and startIndex 1.
    val startIndex = queue.indexOfFirst { it.songId == selectedSongId }.takeIf { it >= 0 } ?: return null
    return ImmediatePlaybackPlan(songs = queue, startIndex = startIndex)
}

private fun buildPlaybackItem(m: CreationResultSong, context: PlaybackContext): Song =
    Song(
        id = m.songId.hashCode(),
        title = m.title,
        artist = context.label(),
        sub = m.prompt.orEmpty(),
        src = context.getString(ResourceIds.SONG_SECONDARY_TEXT),
        lyrics = emptyList(),
        coverUrl = m.coverUrl,
        audioUrl = m.audioUrl?.takeIf { it.isNotBlank() } ?: m.streamUrl,
        songId = m.songId,
        durationMs = m.durationMs,
        liked = m.liked,
        likeCount = m.likeCount
    )

private fun buildSongDetails(m: CreationResultSong): MySong =
    MySong(
        songId = m.songId,
        userId = null,
        title = m.title,
        tags = m.tags,
        prompt = m.prompt,
        lyrics = m.lyrics,
        coverUrl = m.coverUrl,
        coverMediaId = m.coverMediaId?.takeIf { it.isNotBlank() },
        audioUrl = m.audioUrl?.takeIf { it.isNotBlank() } ?: m.streamUrl,
        audioMediaId = null,
        durationMs = m.durationMs,
        status = m.statusName,
        visible = m.visible,
        liked = m.liked,
        disliked = m.disliked,
        collected = m.collected,
        playCount = m.playCount,
        likeCount = m.likeCount,
        createTimeMs = m.createdAtMs,
        trigger = m.trigger,
        timedLyrics = m.timedLyrics,
        instrumental = m.instrumental,
        customMode = m.customMode,
        refAudios = m.refAudios
    )

private fun buildMediaRequest(m: CreationResultSong, id: String): PlaybackTrack =
    PlaybackTrack(
        trackId = m.songId,
        title = m.title,
        artist = id,
        audio = MediaSource(
            url = m.audioUrl?.takeIf { it.isNotBlank() } ?: m.streamUrl.orEmpty(),
            cacheKey = m.songId,
            kind = MediaKind.ProgressiveAudio
        ),
        coverUrl = m.coverUrl,
        durationMs = m.durationMs
    )
