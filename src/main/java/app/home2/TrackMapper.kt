package app.home2

import app.playback2.CachePolicy
import app.playback2.MediaKind
import app.playback2.MediaSource
import app.playback2.PlaybackTrack
import feed.SongDetail

internal object TrackMapper {
    /**
     * A song with a blank or missing audio URL has no playable track. The content id is both the
     * track id and the cache key, so a song reuses one cache entry.
     */
    fun toPlaybackTrack(song: SongDetail): PlaybackTrack? {
        val url = song.audioUrl?.takeIf { it.isNotBlank() } ?: return null
        return PlaybackTrack(
            trackId = song.contentId,
            title = song.title,
            artist = song.authorNickname,
            audio = MediaSource(
                url = url,
                cacheKey = song.contentId,
                kind = MediaKind.ProgressiveAudio,
                cachePolicy = CachePolicy.Persistent,
            ),
            coverUrl = song.coverUrl,
            // An unknown (zero) duration is left out.
            durationMs = song.durationMs.takeIf { it > 0 },
        )
    }
}
