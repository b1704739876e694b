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
