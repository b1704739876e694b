/*
 * Builds a result-screen detail entry from a generation, merging in the user's own song records.
 * mapGeneration indexes mySongs by songId and walks the generation's songs in order. It drops
 * songs whose trimmed bizId is blank and passes each remaining one to mapSong with its matching
 * MySong, if there is one. mapSong merges the two sources field by field. Display, media and
 * engagement fields prefer the MySong value, while generation settings prefer the GenerationSong
 * value. The background argument is passed straight through as initialSongId.
 */
package app.profile

import music.create.GenerationSong
import music.create.MyGeneration

internal object GenerationMapper {
    fun mapGeneration(
        generation: MyGeneration,
        mySongs: List<MySong>,
        background: String? = null
    ): CreationResultDetailEntry {
        // associateBy keeps the last MySong when two records share a songId.
        val songsById = mySongs.associateBy { it.songId }
        val mappedSongs = generation.songs.mapNotNull { genSong ->
            val songId = genSong.bizId.trim()
            // Whitespace-only bizIds are skipped as well, so the entry can hold fewer songs than
            // the generation.
            if (songId.isEmpty()) return@mapNotNull null
            mapSong(genSong = genSong, gen = generation, mySong = songsById[songId])
        }
        return CreationResultDetailEntry(
            generationId = generation.generationId,
            generationStatus = generation.status,
            songs = mappedSongs,
            initialSongId = background
        )
    }

    private fun mapSong(
        genSong: GenerationSong,
        gen: MyGeneration,
        mySong: MySong?,
    ): CreationResultSong {
        // A song counts as taken down if either source flags it.
        val takenDown = genSong.takenDown || (mySong?.takenDown == true)
        val songId = genSong.bizId.trim()
        // Blank text counts as missing. A MySong title of "  " with a generation title of "Rain"
        // yields "Rain", and two blank titles yield an empty string.
        val title = mySong?.title?.takeIf { it.isNotBlank() }
            ?: genSong.title?.takeIf { it.isNotBlank() }
            ?: ""
        // The prompt falls back from the song to the generation-wide prompt, then to MySong's
        // prompt, which is used even if it is blank.
        val prompt = genSong.prompt?.takeIf { it.isNotBlank() }
            ?: gen.prompt?.takeIf { it.isNotBlank() }
            ?: mySong?.prompt
        val lyrics = genSong.lyrics?.takeIf { it.isNotBlank() } ?: mySong?.lyrics
        val status = genSong.status ?: mySong?.status
        val errorCode = genSong.errorCode
        val coverUrl = mySong?.coverUrl?.takeIf { it.isNotBlank() } ?: genSong.coverUrl
        // The cover media id comes only from MySong, and a blank value becomes null.
        val coverMediaId = mySong?.coverMediaId?.takeIf { it.isNotBlank() }
        val audioUrl = mySong?.audioUrl?.takeIf { it.isNotBlank() } ?: genSong.audioUrl
        val streamUrl = genSong.streamUrl
        val durationMs = mySong?.durationMs ?: genSong.durationMs
        val tags = mySong?.tags?.takeIf { it.isNotBlank() } ?: genSong.tags
        // A non-null MySong flag or counter wins, and the result defaults to false or 0 when both
        // sources are null.
        val visible = mySong?.visible ?: genSong.visible ?: false
        val liked = mySong?.liked ?: genSong.liked ?: false
        val disliked = mySong?.disliked ?: genSong.disliked ?: false
        val collected = mySong?.collected ?: genSong.collected ?: false
        val playCount = mySong?.playCount ?: genSong.playCount ?: 0
        val likeCount = mySong?.likeCount ?: genSong.likeCount ?: 0
        // These settings and lyrics timing prefer the GenerationSong value, the reverse of the
        // order used for the fields above.
        val customMode = genSong.customMode ?: mySong?.customMode
        val instrumental = genSong.instrumental ?: mySong?.instrumental
        val trigger = genSong.trigger ?: mySong?.trigger
        val timedLyrics = genSong.timedLyrics ?: mySong?.timedLyrics
        val refAudios = genSong.refAudios ?: mySong?.refAudios
        // A MySong creation time of 0 or below falls back to the generation's createdAtMs.
        val createdAtMs = mySong?.createTimeMs?.takeIf { it > 0 } ?: gen.createdAtMs
        return CreationResultSong(
            songId = songId,
            title = title,
            prompt = prompt,
            lyrics = lyrics,
            status = status,
            errorCode = errorCode,
            coverUrl = coverUrl,
            coverMediaId = coverMediaId,
            audioUrl = audioUrl,
            streamUrl = streamUrl,
            durationMs = durationMs,
            tags = tags,
            visible = visible,
            liked = liked,
            disliked = disliked,
            collected = collected,
            playCount = playCount,
            likeCount = likeCount,
            customMode = customMode,
            instrumental = instrumental,
            trigger = trigger,
            timedLyrics = timedLyrics,
            refAudios = refAudios,
            takenDown = takenDown,
            createdAtMs = createdAtMs,
        )
    }
}
