package app.generation

import music.create.GenerationSong
import music.create.MyGeneration

/**
 * Pure UI projection for one generation song.
 */
data class GenerationSongUiProjection(
    val generation: MyGeneration,
    val song: GenerationSong,
)
