/*
 * Decodes an optional playlist description, left null when the JSON key is absent.
 */
package community

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistHeaderDetail(
    val description: String? = null
)
