/*
 * Decodes a playlist author; userId stays a raw JsonPrimitive, so a number or a string is
 * accepted, and absent fields take their defaults.
 */
package community

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
internal data class PlaylistAuthorView(
    val userId: JsonPrimitive? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val followed: Boolean = false
)
