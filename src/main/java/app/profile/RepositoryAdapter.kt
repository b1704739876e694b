/*
 * Maps ProfileRepository calls onto SongRepository. visibleOnly selects status "VISIBLE" or "ALL"
 * with a fixed page size of 24. Download lookups always pass "MP3" together with the given
 * quality.
 */
package app.profile

internal class RepositoryAdapter(private val repository: SongRepository) : ProfileRepository {
    override suspend fun fetchFiltered(visibleOnly: Boolean, keyword: String?) =
        repository.listMySongs(
            status = if (visibleOnly) "VISIBLE" else "ALL",
            cursor = keyword,
            size = 24,
        )

    override suspend fun updateBatch(songIds: List<String>, enabled: Boolean) =
        repository.processBatch(songIds, enabled)

    override suspend fun fetchDownloadInfo(songId: String, quality: String) =
        repository.pollDownloadUrl(songId, "MP3", quality)
}
