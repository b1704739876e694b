/*
 * Holds an immutable batch-management snapshot: loaded songs, paging cursor, selection, mutation
 * and download progress. Derived getters pick songs by ID.
 */
package app.profile

/**
 * 批量管理状态
 */
data class ProfileBatchManagementState(
    val songs: List<MySong> = emptyList(),
    val selectedSongIds: List<String> = emptyList(),
    val isSelecting: Boolean = true,
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val hasLoadError: Boolean = false,
    val nextCursor: String? = null,
    val isMutating: Boolean = false,
    val isDownloading: Boolean = false,
    val downloadCompleted: Int = 0,
    val downloadTotal: Int = 0,
    val failedDownloadIds: List<String> = emptyList()
) {
    /**
     * True while either a mutation or a download runs.
     */
    val isBusy: Boolean
        get() = isMutating || isDownloading

    val selectedSongs: List<MySong>
        get() = filterSongs(failedOnly = false)

    fun filterSongs(failedOnly: Boolean): List<MySong> {
        // failedOnly picks failed download IDs, otherwise the selected IDs.
        val ids = if (failedOnly) failedDownloadIds else selectedSongIds
        // Output follows songs order, keeping only isCompleted ones: selected [b,a] over songs
        // [a,b,c] yields [a,b].
        return songs.filter { song ->
            ids.contains(song.songId) && isCompleted(song)
        }
    }
}
