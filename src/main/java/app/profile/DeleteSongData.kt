/*
 * Serializable delete result with deleted song IDs and count, both defaulting empty.
 */
package app.profile

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSongData(
    val deletedSongIds: List<String> = emptyList(),
    val deletedCount: Int = 0
)
