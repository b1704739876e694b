package song.content

import app.share.result.Result2

/** Source of song display content; SongContentRepo fetches it and SongContentCache caches it. */
interface SongContentRepository {
    /** On success maps each bizId the server returned to its content. */
    suspend fun fetchContents(bizIds: List<String>): Result2<Map<String, SongContentSnapshot>>
}
