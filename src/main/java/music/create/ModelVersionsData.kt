package music.create

import kotlinx.serialization.Serializable
import tk.k_2

/**
 * versions defaults to null, so payloads lacking the field still decode.
 */
@Serializable
private data class ModelVersionsData(
    val versions: k_2? = null,
)
