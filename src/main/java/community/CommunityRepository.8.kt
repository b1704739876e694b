package community

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import app.share.result.AppError
import app.share.result.Result2
import java.nio.channels.UnresolvedAddressException

class CommunityRepository internal constructor(
    private val api: HttpClient,
    private val storage: gk.a_2,
    private val cache: Map<*, *>,
) : SongCollectionRepository, CommunitySongRepository {
    suspend fun publishSong(songId: String, content: PublishSongContent?): Result2<PublishResult> =
        try {
            // The id is path-encoded so that characters such as '/' stay inside one path segment.
            val response = api.post("api/v1/community/songs/${songId.encodeURLPathPart()}/publish") {
                contentType(ContentType.Application.Json)
                setBody(content)
            }.body<PublishEnvelope>()

            when {
                response.success -> {
                    val d = response.data
                        ?: return Result2.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                    Result2.Success(d.toModel())
                }
                else -> Result2.Failure(
                    AppError.ApiBusiness(
                        response.code.orEmpty().ifBlank {
                            "unknown"
                        }, response.message.orEmpty()
                    )
                )
            }
        } catch (e: ClientRequestException) {
            // A 401 always maps to UnauthorizedError and its body is never read. Other 4xx
            // responses keep the body text.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val body01 =
                    try {
                        // Reading the body can itself throw. That case is treated like an empty
                        // body.
                        e.response.bodyAsText()
                    } catch (ignored: Throwable) {
                        null
                    }

                // An empty or unreadable error body falls back to the exception message
                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value, body01.orEmpty().ifBlank {
                            e.message.orEmpty()
                        }, e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            // For 5xx only the exception message is kept and the response body is not read.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: hj.e_2) {
            Result2.Failure(
                AppError
                    .UnknownError("JSON 解析失败: ${e.message}", e)
            )
        } catch (t: Throwable) {
            // Any other Throwable becomes a Failure, so these methods return a Result2 instead of
            // throwing.
            Result2.Failure(AppError.from(t))
        }

    suspend fun reportPlay(songId: String, source: String, deviceId: String): Result2<Boolean> =
        try {
            val response = api.post("api/v1/community/songs/${songId.encodeURLPathPart()}/plays") {
                contentType(ContentType.Application.Json)
                // Source is trimmed and upper-cased, and blank becomes "FEED". For example, " home
                // " is sent as "HOME". deviceId is only trimmed, so it may be sent empty.
                setBody(
                    PlayReportBody(
                        source.trim().uppercase().ifBlank {
                            "FEED"
                        }, deviceId.trim()
                    )
                )
            }.body<PlayReportEnvelope>()
            // Success here comes from isSuccess(), not from a success field as in publishSong.
            if (response.isSuccess()) {
                Result2.Success(true)
            } else {
                Result2.Failure(
                    AppError
                        .ApiBusiness(response.code.orEmpty().ifBlank { "unknown" }, response.message.orEmpty())
                )
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val body02 =
                    try {
                        e.response.bodyAsText()
                    } catch (ignored: Throwable) {
                        null
                    }

                Result2.Failure(
                    AppError.HttpError(
                        e.response.status.value, body02.orEmpty().ifBlank {
                            e.message.orEmpty()
                        }, e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: hj.e_2) {
            Result2.Failure(
                AppError
                    .UnknownError("JSON 解析失败: ${e.message}", e)
            )
        } catch (t: Throwable) {
            Result2.Failure(AppError.from(t))
        }

    /**
     * Every failure, including 401 and network errors, collapses to false, so the error detail is
     * lost here.
     */
    suspend fun reportPlaySuccess(songId: String, source: String, deviceId: String): Boolean {
        val result = reportPlay(songId, source, deviceId)

        return result is Result2.Success
    }

    suspend fun loadSongs(songId: String, enabled: Boolean): Any? =
        if (enabled)
            fetchCollections(songId)
        else
            fetchCollections2(songId)

}
