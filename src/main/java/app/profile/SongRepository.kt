/*
 * Manages the signed-in user's own songs over HTTP: listing, detail lookup, download, renaming,
 * deleting and unpublishing. Each network call goes through the private send helper, wrapped in
 * guard, which turns thrown Ktor, address and JSON errors into AppError failures and rethrows
 * cancellation. Each reply envelope's success flag picks between Success and an ApiBusiness
 * failure, and a successful reply without data becomes a "no_data" failure where data is required.
 * Song details and list enrichment come from the song-content repository, not from the song
 * endpoints. The Boolean and nullable wrappers collapse every failure to false or null.
 */
package app.profile

import app.logging.BillingLoggers
import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import song.content.SongContentRepo
import song.content.SongContentRepository
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * 登录用户自己的歌曲：列表、详情、下载、改名、删除与取消公开。
 */
class SongRepository(
    private val httpClient: HttpClient,
    private val songContentRepository: SongContentRepository,
) {
    /**
     * Builds a SongContentRepo on the same HttpClient, so both repositories send requests through
     * one client.
     */
    constructor(httpClient: HttpClient) : this(httpClient, SongContentRepo(httpClient))

    /** Fills missing song fields from song-content; on any failure the page is returned unchanged. */
    private suspend fun enrichSongs(page: MySongsPage): MySongsPage {
        // Only incomplete items with a non-blank id are looked up; for example, a page of three
        // with one complete song and one blank id sends a single id.
        val songIds = page.items
            .filterNot { it.isComplete() }
            .map { it.songId }
            .filter { it.isNotBlank() }
        // Avoids any song-content request when every item is already complete.
        if (songIds.isEmpty()) return page
        // Enrichment is best effort: a song-content failure returns the page exactly as listed
        // instead of failing the listing.
        val snapshots = when (val result = songContentRepository.fetchContents(songIds)) {
            is Result2.Success -> result.value
            is Result2.Failure -> return page
        }
        // Keeps item order and count; only fields that are null on the listed song are taken from
        // the snapshot, so values already present always win.
        return page.copy(
            items = page.items.map { song ->
                val snapshot = snapshots[song.songId] ?: return@map song
                // Blank snapshot strings are turned into null, so they never fill a field with an
                // empty value.
                song.copy(
                    prompt = song.prompt ?: snapshot.prompt.nonBlankOrNull(),
                    lyrics = song.lyrics ?: snapshot.lyrics.nonBlankOrNull(),
                    coverMediaId = song.coverMediaId ?: snapshot.coverMediaId.nonBlankOrNull(),
                    trigger = song.trigger ?: snapshot.trigger,
                    timedLyrics = song.timedLyrics ?: ImageRequestFactory.parseTimedLyrics(snapshot.timedLyrics),
                    instrumental = song.instrumental ?: snapshot.instrumental,
                )
            },
        )
    }

    /**
     * A song counts as complete only when all six fields are set and the three text fields are
     * non-blank.
     */
    private fun MySong.isComplete(): Boolean =
        !prompt.isNullOrBlank() &&
            !lyrics.isNullOrBlank() &&
            !coverMediaId.isNullOrBlank() &&
            trigger != null &&
            timedLyrics != null &&
            instrumental != null

    /**
     * Single-id form of deleteSongs; any failure, business or transport, becomes false.
     */
    suspend fun deleteSong(songId: String): Boolean =
        when (val result = deleteSongs(listOf(songId))) {
            is Result2.Success -> result.value
            is Result2.Failure -> false
        }

    /**
     * Only the envelope's success flag is read, so a successful reply always yields true, whatever
     * its data says.
     */
    suspend fun deleteSongs(songIds: List<String>): Result2<Boolean> = guard {
        val envelope = httpClient.send<DeleteSongsBody, DeleteSongEnvelope>(
            path = "api/v1/song",
            body = DeleteSongsBody(songIds),
            httpMethod = HttpMethod.Delete,
        )
        if (envelope.success) {
            Result2.Success(true)
        } else {
            // businessError replaces a null or blank code with "unknown".
            Result2.Failure(businessError(envelope.errorCode, envelope.errorMsg))
        }
    }

    /**
     * Request a download URL for [songId] in [format] with [watermark].
     * The server may still answer with status PROCESSING; poll with [pollDownloadUrl].
     */
    suspend fun requestDownload(songId: String, format: String, watermark: String): Result2<SongDownload> =
        guard {
            val envelope = httpClient.send<DownloadSongBody, DownloadSongEnvelope>(
                path = "api/v1/song/download",
                body = DownloadSongBody(songId, format, watermark),
                httpMethod = HttpMethod.Post,
            )
            val data = envelope.data
            // The success flag is checked before data, so a failed envelope is a business failure
            // even when it carries data.
            when {
                !envelope.success -> Result2.Failure(businessError(envelope.errorCode, envelope.errorMsg))
                data == null -> Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                else -> Result2.Success(data.toSongData())
            }
        }

    /**
     * Re-issue the download request until the server returns a READY URL.
     * Delay [intervalMs] between attempts, at most [maxAttempts] attempts.
     * Returns the final [SongDownload] when READY.
     */
    suspend fun pollDownloadUrl(
        songId: String,
        format: String,
        watermark: String,
        intervalMs: Long = 2_000,
        maxAttempts: Int = 16,
    ): Result2<SongDownload> {
        // At least one attempt runs even when maxAttempts is zero or negative; with the defaults,
        // 16 attempts allow up to 15 waits of 2 s, about 30 s plus request time.
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            val result = requestDownload(songId, format, watermark)
            // A failed request ends polling at once; transport and business errors are not
            // retried.
            val dl = when (result) {
                is Result2.Success -> result.value
                is Result2.Failure -> return result
            }
            // Status strings are matched exactly, so any other spelling or case falls into the
            // unknown-status branch.
            when (dl.status) {
                "READY" -> {
                    // A READY reply without a URL fails instead of polling again.
                    if (!dl.url.isNullOrBlank()) return result
                    return Result2.Failure(
                        AppError.ApiBusiness("no_data", "Server returned no download URL"),
                    )
                }

                "FAILED" -> return Result2.Failure(
                    AppError.ApiBusiness(
                        dl.failureCode.orEmpty().ifBlank { "SONG_DOWNLOAD_ERROR" },
                        "Song download failed",
                    ),
                )

                "PROCESSING" -> Unit

                else -> return Result2.Failure(
                    AppError.ApiBusiness("unknown_status", "Unknown download status"),
                )
            }
            // No wait follows the last attempt, and a negative interval is treated as zero; with
            // maxAttempts 3, attempts 0 and 1 wait and attempt 2 does not.
            if (attempt < maxAttempts - 1) delay(intervalMs.coerceAtLeast(0))
        }
        // Reached only when every attempt answered PROCESSING.
        return Result2.Failure(AppError.ApiBusiness("timeout", "Song download timed out"))
    }

    /**
     * Fetch the prompt + lyrics + cover for a song by querying song-content.
     */
    suspend fun getSongDetail(songId: String): Result2<SongDisplayDetail?> {
        // A blank id returns Success(null) without a request; null also means song-content had no
        // entry for the id.
        if (songId.isBlank()) return Result2.Success(null)
        // Song-content failures are returned as they are, not remapped by guard.
        val contents = when (val result = songContentRepository.fetchContents(listOf(songId))) {
            is Result2.Success -> result.value
            is Result2.Failure -> return result
        }
        // Looks up the snapshot under the requested id, and raw timed lyrics are parsed by
        // ImageRequestFactory.parseTimedLyrics.
        val detail = contents[songId]?.let { c ->
            SongDisplayDetail(
                songId = songId,
                model = c.model,
                createdAtMs = c.createdAtMs,
                prompt = c.prompt,
                lyrics = c.lyrics,
                coverMediaId = c.coverMediaId,
                trigger = c.trigger,
                timedLyrics = ImageRequestFactory.parseTimedLyrics(c.timedLyrics),
                instrumental = c.instrumental,
                templateBizId = c.templateBizId,
            )
        }
        return Result2.Success(detail)
    }

    /**
     * Fetch the playable song data (cover/audio + creator identity) for a
     * song. Backed by the same song-content source as [getSongDetail].
     */
    suspend fun getSongInfo(songId: String): Result2<SongPlaybackDetail?> {
        // Same blank-id and missing-entry rules as getSongDetail, but this builds the playback
        // view.
        if (songId.isBlank()) return Result2.Success(null)
        val contents = when (val result = songContentRepository.fetchContents(listOf(songId))) {
            is Result2.Success -> result.value
            is Result2.Failure -> return result
        }
        // The creator fields are null when the snapshot has no creator.
        val detail = contents[songId]?.let { c ->
            SongPlaybackDetail(
                songId = songId,
                title = c.title,
                prompt = c.prompt,
                lyrics = c.lyrics,
                coverUrl = c.coverUrl,
                coverMediaId = c.coverMediaId,
                audioUrl = c.audioUrl,
                audioMediaId = c.audioMediaId,
                durationMs = c.durationMs,
                creatorAvatarUrl = c.creator?.avatarUrl,
                creatorNickname = c.creator?.nickname,
                creatorUserId = c.creator?.userId,
                trigger = c.trigger,
                timedLyrics = ImageRequestFactory.parseTimedLyrics(c.timedLyrics),
                instrumental = c.instrumental,
            )
        }
        return Result2.Success(detail)
    }

    /**
     * Failure and absence both give null, so a caller cannot tell them apart.
     */
    suspend fun findSong(songId: String): SongPlaybackDetail? =
        when (val result = getSongInfo(songId)) {
            is Result2.Success -> result.value
            is Result2.Failure -> null
        }

    /** Fetch a single page of the current user's own songs (mine endpoint). */
    suspend fun listMySongs(
        visible: String = "ALL",
        status: String? = null,
        cursor: String? = null,
        size: Int = 20,
    ): Result2<MySongsPage> = guard {
        // A null status is sent as "ALL" and size goes out as the limit; cursor passes through
        // unchanged.
        val envelope = httpClient.send<ListMySongsBody, MySongsEnvelope>(
            path = "api/v1/song/list-mine",
            body = ListMySongsBody(
                status = status ?: "ALL",
                visible = visible,
                cursor = cursor,
                limit = size,
            ),
            httpMethod = HttpMethod.Post,
        )
        val data = envelope.data
        when {
            !envelope.success -> Result2.Failure(businessError(envelope.errorCode, envelope.errorMsg))
            // The listing itself is not enriched here; listAllSongs does that.
            data == null -> Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            else -> Result2.Success(
                MySongsPage(
                    items = data.items.map { it.toSong() },
                    nextCursor = data.nextCursor.nonBlankOrNull(),
                )
            )
        }
    }

    /**
     * Always lists visible "ALL" with a default page size of 24, then fills missing fields from
     * song-content.
     */
    suspend fun listAllSongs(
        status: String? = null,
        cursor: String? = null,
        size: Int = 24,
    ): Result2<MySongsPage> {
        val page = when (
            val result = listMySongs(
                visible = "ALL",
                status = status,
                cursor = cursor,
                size = size,
            )
        ) {
            is Result2.Success -> result.value
            is Result2.Failure -> return result
        }
        // enrichSongs cannot fail, so a listing success always stays a success.
        return Result2.Success(enrichSongs(page))
    }

    suspend fun loadPublishForm(form: PublishSongFormData): PublishSongFormData {
        // runCatching keeps a logging failure from stopping the form load.
        runCatching {
            BillingLoggers.defaultLogger().info("MySongsRepo", "loadPublishSongForm: songId=${form.songId}")
        }
        // A lookup failure gives null, which is passed to PublishSongMerger.mergeWith like a song
        // that does not exist.
        val detail = findSong(form.songId)
        return PublishSongMerger.mergeWith(form, detail)
    }

    /**
     * hide = true unpublishes and hide = false deletes; either way, success carries the requested
     * ids the server reports as handled.
     */
    suspend fun processBatch(songIds: List<String>, hide: Boolean): Result2<List<String>> {
        // Ids are trimmed, blanks dropped and duplicates removed in first-seen order; for example,
        // [" a", "a", "", "b"] becomes ["a", "b"].
        val ids = songIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Between 1 and 20 ids are required, checked before any request is made.
        if (ids.isEmpty() || ids.size > 20) {
            return Result2.Failure(AppError.ApiBusiness("invalid_param", "Invalid batch selection"))
        }
        return guard {
            if (hide) {
                val envelope = httpClient.send<UnpublishSongsBody, UnpublishSongsEnvelope>(
                    path = "api/v1/community/songs/unpublish",
                    body = UnpublishSongsBody(ids),
                    httpMethod = HttpMethod.Post,
                )
                // Success lists only requested ids that the server echoes in data.unpublishedSongIds, in
                // request order. Ids it omits count as not processed.
                val data = envelope.data
                when {
                    // Here the server's code and message are kept as given, with null becoming
                    // empty, rather than passing through businessError.
                    !envelope.success -> Result2.Failure(
                        AppError.ApiBusiness(envelope.errorCode.orEmpty(), envelope.errorMsg.orEmpty()),
                    )

                    data == null -> Result2.Failure(AppError.ApiBusiness("no_data", "Missing batch result"))
                    else -> Result2.Success(ids.filter(data.unpublishedSongIds::contains))
                }
            } else {
                // Same delete endpoint as deleteSongs, but this path reads data.deletedSongIds to
                // report which ids were removed.
                val envelope = httpClient.send<DeleteSongsBody, DeleteSongEnvelope>(
                    path = "api/v1/song",
                    body = DeleteSongsBody(ids),
                    httpMethod = HttpMethod.Delete,
                )
                val data = envelope.data
                when {
                    !envelope.success -> Result2.Failure(
                        AppError.ApiBusiness(envelope.errorCode.orEmpty(), envelope.errorMsg.orEmpty()),
                    )

                    // When data is present, success lists the requested ids found in
                    // deletedSongIds, in request order.
                    data == null -> Result2.Failure(AppError.ApiBusiness("no_data", "Missing batch result"))
                    else -> Result2.Success(ids.filter(data.deletedSongIds::contains))
                }
            }
        }
    }

    /**
     * Id and title are trimmed first; an empty id, an empty title or a title over 50 characters
     * fails without a request, so "  x  " is sent as "x".
     */
    suspend fun updateSongTitle(songId: String, title: String): Result2<Boolean> {
        val id = songId.trim()
        val nextTitle = title.trim()
        if (id.isEmpty() || nextTitle.isEmpty() || nextTitle.length > 50) {
            return Result2.Failure(AppError.ApiBusiness("invalid_param", "Invalid song id or title"))
        }
        return guard {
            val envelope = httpClient.send<UpdateSongBody, UpdateSongEnvelope>(
                path = "api/v1/song",
                body = UpdateSongBody(id, nextTitle),
                httpMethod = HttpMethod.Put,
            )
            if (envelope.success) {
                // A successful reply without data, or without the updated field, counts as
                // updated.
                Result2.Success(envelope.data?.updated ?: true)
            } else {
                Result2.Failure(businessError(envelope.errorCode, envelope.errorMsg))
            }
        }
    }

    /**
     * Any failure, including failed validation, becomes false.
     */
    suspend fun isSongUpdated(songId: String, title: String): Boolean =
        when (val result = updateSongTitle(songId, title)) {
            is Result2.Success -> result.value
            is Result2.Failure -> false
        }

    /**
     * Single-id form of unpublishSongs; any failure becomes false.
     */
    suspend fun unpublishSong(songId: String): Boolean =
        when (val result = unpublishSongs(listOf(songId))) {
            is Result2.Success -> result.value
            is Result2.Failure -> false
        }

    /**
     * Ids are normalized the same way as in processBatch, but there is no upper limit on how many
     * are sent.
     */
    suspend fun unpublishSongs(songIds: List<String>): Result2<Boolean> {
        val ids = songIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) {
            return Result2.Failure(AppError.ApiBusiness("invalid_param", "songIds is empty"))
        }
        return guard {
            val envelope = httpClient.send<UnpublishSongsBody, UnpublishSongsEnvelope>(
                path = "api/v1/community/songs/unpublish",
                body = UnpublishSongsBody(ids),
                httpMethod = HttpMethod.Post,
            )
            // The reply's data is not read; the success flag alone decides the result.
            if (envelope.success) {
                Result2.Success(true)
            } else {
                Result2.Failure(businessError(envelope.errorCode, envelope.errorMsg))
            }
        }
    }

    // --- send / error helpers ---
    private suspend inline fun <reified B : Any, reified R : Any> HttpClient.send(
        path: String,
        body: B,
        httpMethod: HttpMethod,
    ): R =
        request(path) {
            // The JSON content type makes the client's serializer encode body as JSON; the reified
            // type parameters let the body be sent and the reply decoded as the concrete types B
            // and R.
            contentType(ContentType.Application.Json)
            setBody(body)
            method = httpMethod
        }.body<R>()

    /**
     * Being inline lets block call suspending functions such as send. Only the exception types
     * below are mapped; anything else goes to the final Throwable branch.
     */
    private suspend inline fun <T> guard(
        block: () -> Result2<T>,
    ): Result2<T> = try {
        block()
    } catch (e: ClientRequestException) {
        Result2.Failure(apiFailure(e))
    } catch (e: ServerResponseException) {
        Result2.Failure(
            AppError.HttpError(
                status = e.response.status.value,
                message = e.message.orEmpty(),
                cause = e,
            ),
        )
    } catch (e: UnresolvedAddressException) {
        Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
    } catch (e: JsonConvertException) {
        Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Every other throwable is mapped by AppError.PlaylistErrorMapper.fromThrowable.
        Result2.Failure(AppError.PlaylistErrorMapper.fromThrowable(e))
    }

    private suspend fun apiFailure(e: ClientRequestException): AppError {
        // A 401 maps to UnauthorizedError without reading the body.
        if (e.response.status == HttpStatusCode.Unauthorized) {
            return AppError.UnauthorizedError()
        }
        // If reading the body fails, the message falls back to the exception message, and then to
        // an empty string.
        val rawBody = runCatching { e.response.bodyAsText() }
            .getOrNull()
            .orEmpty()
        return AppError.HttpError(
            status = e.response.status.value,
            message = rawBody.ifBlank { e.message.orEmpty() },
            cause = e,
        )
    }

    /**
     * For example, businessError(null, null) gives ApiBusiness("unknown", "").
     */
    private fun businessError(code: String?, message: String?): AppError.ApiBusiness =
        AppError.ApiBusiness(code.orEmpty().ifBlank { "unknown" }, message.orEmpty())

    /**
     * Turns null and blank strings alike into null.
     */
    private fun String?.nonBlankOrNull(): String? = this?.takeIf { it.isNotBlank() }
}
