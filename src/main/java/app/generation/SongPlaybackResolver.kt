/*
 * Turns generation songs into playback2 tracks and decides whether an unfinished song can still be
 * streamed. buildQueueItem returns null unless the song has a non-blank audioUrl, reports playable
 * audio and has a non-blank bizId.
 */
package app.generation

import app.playback2.CachePolicy
import app.playback2.MediaKind
import app.playback2.MediaSource
import app.playback2.PlaybackTrack
import music.create.GenerationSong
import music.create.GenerationSubmitMode
import music.create.MyGeneration
import music.create.SongStreamUrlBuilder

/**
 * 将一首已完成的 GenerationSong 解析为 playback2 PlaybackTrack。
 *
 * - trackId / cacheKey = song.bizId
 * - 播放地址为歌曲的 audioUrl
 */
object SongPlaybackResolver {

    /**
     * 由歌曲的 bizId、状态、已保存的 streamUrl 与传入的 [streamUrl] 解析流式地址。
     */
    private fun lookupCacheKey(song: GenerationSong, streamUrl: String?): String? =
        SongStreamUrlBuilder.resolveStreamUrl(
            songId = song.bizId,
            status = song.status,
            audioUrl = song.streamUrl,
            baseUrl = streamUrl,
        )

    /** Whether the song can still be played from its stream while the generation runs. */
    fun isStreamable(generation: MyGeneration, song: GenerationSong, lookupStreamUrl: String?): Boolean {
        // Only Streaming submissions qualify, so any other submit mode returns false before any
        // URL is resolved.
        if (generation.effectiveSubmitMode != GenerationSubmitMode.Streaming) return false
        // Once either the generation or this song is finished, the song is no longer treated as
        // streamable.
        if (generation.isFinished || song.statusType.isFinished) return false
        // The song is streamable only if a stream URL can be resolved from its own fields and the
        // passed base URL.
        return lookupCacheKey(song, lookupStreamUrl) != null
    }

    fun buildQueueItem(
        song: GenerationSong,
        fallbackTitle: String,
        artist: String,
    ): PlaybackTrack? {
        val url = song.audioUrl?.takeIf { it.isNotBlank() } ?: return null
        val cacheKey = song.bizId
        if (!song.hasPlayableAudio() || cacheKey.isNullOrBlank()) return null
        val title = song.title?.takeIf { it.isNotBlank() } ?: fallbackTitle
        // A zero or negative durationMs becomes null, and a blank or missing title falls back to
        // fallbackTitle.
        return PlaybackTrack(
            trackId = cacheKey,
            title = title,
            artist = artist,
            audio = MediaSource(
                url = url,
                cacheKey = cacheKey,
                kind = MediaKind.ProgressiveAudio,
                cachePolicy = CachePolicy.Persistent,
            ),
            coverUrl = song.coverUrl,
            durationMs = song.durationMs?.takeIf { it > 0 },
        )
    }
}
