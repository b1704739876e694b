/*
 * Serializable body: nullable status and cursor, limit defaulting to 20.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
internal data class ListMyGenBody(
    val status: String? = null,
    val cursor: String? = null,
    val limit: Int = 20,
)
