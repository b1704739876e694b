package music.create

import kotlinx.serialization.Serializable

/** A create request paired with its [mode]. */
@Serializable
data class CreateSubmission(
    val request: CreateSongRequest,
    val mode: GenerationMode,
)
