package app.profile

import app.share.result.Result2

/** What the profile batch management needs from the user's songs. */
interface ProfileRepository {
    /** One page of the user's songs from [cursor]; [targetPublic] limits it to published songs. */
    suspend fun fetchFiltered(targetPublic: Boolean, cursor: String?): Result2<MySongsPage>

    /**
     * Unpublishes ([targetPublic] true) or deletes the songs; gives the ids the server
     * acknowledged.
     */
    suspend fun updateBatch(songIds: List<String>, targetPublic: Boolean): Result2<List<String>>

    /** Waits for the download of [songId] with [watermark] to be ready. */
    suspend fun fetchDownloadInfo(songId: String, watermark: String): Result2<SongDownload>
}
