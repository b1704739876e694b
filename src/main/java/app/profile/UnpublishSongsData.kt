/*
 * Serializable list of unpublished song IDs, empty when the field is absent.
 */
package app.profile

import kotlinx.serialization.Serializable

@Serializable
data class UnpublishSongsData(
    val unpublishedSongIds: List<String> = emptyList(),
)
