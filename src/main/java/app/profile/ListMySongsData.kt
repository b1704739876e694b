package app.profile

import kotlinx.serialization.Serializable

/**
 * A page of the current user's songs, with the cursor for the next page.
 */
@Serializable
data class ListMySongsData(
    val items: List<MySongVO> = emptyList(),
    val nextCursor: String? = null,
)
