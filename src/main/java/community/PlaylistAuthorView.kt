package community

import kotlinx.serialization.Serializable
import tk.i0_2

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
internal data class PlaylistAuthorView(
    val userId: i0_2? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val followed: Boolean = false
)
