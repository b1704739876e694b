/*
 * Fetches songs of a playlist over HTTP with Ktor and unwraps each PlaylistSongsEnvelope response
 * into a Result2. Business failures, HTTP status errors, unresolved hosts, JSON conversion errors
 * and any other throwable become an AppError, while coroutine cancellation is rethrown. The two
 * single-page fetchers differ only in URL path and the isLikedList flag. getAllPlaylistSongs
 * repeatedly calls getPlaylistSongsPage, following cursors and merging the pages into one. Between
 * calls the class keeps only the HttpClient, so calls do not depend on each other.
 */
package community

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.util.reflect.TypeInfo
import java.nio.channels.UnresolvedAddressException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.typeOf

class PlaylistSongsFetcher(private val httpClient: HttpClient) {

    /**
     * Fetches one page of one of the current user's playlists, where a null cursor asks for the
     * first page. isLikedList is true when playlistId equals "LIKED" ignoring case, so "liked"
     * also matches.
     */
    suspend fun getUserPlaylistSongs(
        playlistId: String,
        cursor: String? = null,
        limit: Int = 20,
    ): Result2<PlaylistSongsPage> {
        return try {
            // The id is encoded as a single path segment, so a "/" or space in it cannot split or
            // break the path.
            val path = "api/v1/community/users/me/playlists/${playlistId.encodeURLPathPart()}/songs"
            val requestBuilder = HttpRequestBuilder().apply {
                url(path)
                // The cursor query parameter is only sent when a cursor is given. The limit is
                // always sent.
                cursor?.let { parameter("cursor", it) }
                parameter("limit", limit)
                method = HttpMethod.Get
            }
            // The ClientRequestException and ServerResponseException handlers below only run when
            // the client validates response status, as with expectSuccess. Otherwise an error
            // status reaches the body conversion.
            val call = HttpStatement(requestBuilder, httpClient).execute()
            // Deserialize the response body through the client's type info.
            val envelopeType = typeOf<PlaylistSongsEnvelope>()
            // body with an explicit TypeInfo returns Any, so the cast is needed. A body that
            // cannot be converted raises JsonConvertException, which is handled below.
            val envelope = call.call.body(
                TypeInfo(PlaylistSongsEnvelope::class, envelopeType)
            ) as PlaylistSongsEnvelope

            // There are three outcomes. Success with data is converted. Success without data
            // becomes "no_data". A non-success envelope keeps its code, and a null or blank code
            // such as "  " becomes "unknown".
            if (envelope.success) {
                val data = envelope.data
                if (data != null) {
                    Result2.Success(
                        data.toPlaylistSongs(
                            isLikedList = playlistId.equals("LIKED", ignoreCase = true),
                        )
                    )
                } else {
                    Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                }
            } else {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code.orEmpty().ifBlank { "unknown" },
                        message = envelope.message.orEmpty(),
                    )
                )
            }
        } catch (e: ClientRequestException) {
            // A 401 becomes UnauthorizedError without reading the body. Every other 4xx status is
            // reported with its status code.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Prefer the error body text; fall back to the exception message.
                val errorBodyText = try {
                    // Reading the error body can itself throw. The failure is caught and turned
                    // into null, so the original HTTP error is still reported.
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                }
                val httpErrorMessage = errorBodyText.orEmpty().ifBlank { e.message.orEmpty() }
                Result2.Failure(AppError.HttpError(e.response.status.value, httpErrorMessage, e))
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Anything not matched above goes through PlaylistErrorMapper, so no other exception
            // escapes this method.
            Result2.Failure(AppError.PlaylistErrorMapper.fromThrowable(t))
        }
    }

    /**
     * Collects every page of a public playlist into one PlaylistSongsPage by following nextCursor
     * until hasMore is false.
     */
    suspend fun getAllPlaylistSongs(
        playlistId: String,
        limit: Int = 50,
    ): Result2<PlaylistSongsPage> {
        // A zero or negative limit is rejected before any request is sent.
        if (limit <= 0) {
            return Result2.Failure(
                AppError.ApiBusiness("invalid_limit", "Playlist page limit must be positive")
            )
        }

        // items accumulates the songs, seenSongIds drops duplicate songs across pages, and
        // seenCursors detects a cursor the server has already returned.
        val items = mutableListOf<PlaylistSong>()
        val seenSongIds = mutableSetOf<String>()
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        var aggregate: PlaylistSongsPage? = null

        while (true) {
            val result = getPlaylistSongsPage(
                playlistId = playlistId,
                cursor = cursor,
                limit = limit,
            )
            // The first failing page ends the loop and returns that failure. Pages collected so
            // far are discarded.
            val page = when (result) {
                is Result2.Success -> result.value
                is Result2.Failure -> return result
            }

            // Songs with a blank id are always kept; others only once.
            page.items.forEach { song ->
                if (song.songId.isBlank() || seenSongIds.add(song.songId)) {
                    items += song
                }
            }

            // The first page is the base, and later pages only fill a blank title or a null
            // description or cover. songCount takes the largest value: if the server reports 30
            // but 35 unique songs have been collected, the result is 35.
            val merged = aggregate ?: page
            // items is copied with toList, so the returned page does not share the list that keeps
            // growing. nextCursor and hasMore are cleared because the aggregate is complete.
            aggregate = merged.copy(
                title = merged.title.ifBlank { page.title },
                description = merged.description ?: page.description,
                coverUrl = merged.coverUrl ?: page.coverUrl,
                songCount = maxOf(merged.songCount, page.songCount, items.size),
                items = items.toList(),
                nextCursor = null,
                hasMore = false,
            )

            val nextCursor = page.nextCursor
            // hasMore is checked before the cursor, so a last page that still carries a cursor
            // ends the loop normally.
            if (!page.hasMore) {
                return Result2.Success(aggregate)
            }
            // A missing or repeated cursor would loop forever.
            if (nextCursor.isNullOrBlank() || !seenCursors.add(nextCursor)) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        "invalid_pagination",
                        "Public playlist pagination did not advance",
                    )
                )
            }
            cursor = nextCursor
        }
    }

    /**
     * Fetches one page of a public playlist using the community/playlists path without users/me.
     * Errors are mapped the same way as in getUserPlaylistSongs.
     */
    suspend fun getPlaylistSongsPage(
        playlistId: String,
        cursor: String? = null,
        limit: Int = 20,
    ): Result2<PlaylistSongsPage> {
        return try {
            val path = "api/v1/community/playlists/${playlistId.encodeURLPathPart()}/songs"
            val requestBuilder = HttpRequestBuilder().apply {
                url(path)
                cursor?.let { parameter("cursor", it) }
                parameter("limit", limit)
                method = HttpMethod.Get
            }
            val call = HttpStatement(requestBuilder, httpClient).execute()
            // Deserialize the response body through the client's type info.
            val envelopeType = typeOf<PlaylistSongsEnvelope>()
            val envelope = call.call.body(
                TypeInfo(PlaylistSongsEnvelope::class, envelopeType)
            ) as PlaylistSongsEnvelope

            if (envelope.success) {
                val data = envelope.data
                if (data != null) {
                    // No isLikedList is passed here, so toPlaylistSongs uses its default.
                    Result2.Success(data.toPlaylistSongs())
                } else {
                    Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                }
            } else {
                Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.code.orEmpty().ifBlank { "unknown" },
                        message = envelope.message.orEmpty(),
                    )
                )
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Prefer the error body text; fall back to the exception message.
                val errorBodyText = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                }
                val httpErrorMessage = errorBodyText.orEmpty().ifBlank { e.message.orEmpty() }
                Result2.Failure(AppError.HttpError(e.response.status.value, httpErrorMessage, e))
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: CancellationException) {
            // Cancellation is rethrown here as well, before the catch-all Throwable handler.
            throw e
        } catch (t: Throwable) {
            Result2.Failure(AppError.PlaylistErrorMapper.fromThrowable(t))
        }
    }
}
