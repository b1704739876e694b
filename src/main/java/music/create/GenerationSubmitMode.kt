package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Constant names are the serialized values, so renaming one breaks decoding existing data.
 */
@Serializable
@SerialName("com.fenridor.music.create.GenerationSubmitMode")
enum class GenerationSubmitMode {
    Standard,
    Streaming,
}

/** The name the create flow's requests, policies and stored preferences use for the submit mode. */
typealias GenerationMode = GenerationSubmitMode
