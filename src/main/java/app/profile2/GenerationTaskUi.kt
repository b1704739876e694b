package app.profile2

import music.create.GenerationSong
import music.create.MyGeneration

/** UI entry for a generation task; the generation or the song may be missing. */
internal data class GenerationTaskUi(
    val key: String,
    val generation: MyGeneration?,
    val song: GenerationSong?,
)
