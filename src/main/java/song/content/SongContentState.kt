/*
 * Holds loaded song snapshots keyed by song id, plus the ids currently loading.
 */
package song.content

data class SongContentState(
    val snapshots: Map<String, SongContentSnapshot> = emptyMap(),
    val loadingSongIds: Set<String> = emptySet(),
)
