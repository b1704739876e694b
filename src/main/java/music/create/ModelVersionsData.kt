/*
 * Serializable holder that keeps the versions field as raw JSON, or null when it is absent.
 */
package music.create

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class ModelVersionsData(
    val versions: JsonElement? = null,
)
