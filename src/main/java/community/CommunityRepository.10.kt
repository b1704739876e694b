package community

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.serialization.JsonConvertException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.share.result.AppError
import result.AppResult

class CommunityRepository(
    private val api: HttpClient,
    private val storage: Mutex,
    private val cache: MutableMap<String, SongShareLink>,
) : CommunityService, ReportHandler {

    // Returns a cached share link when present; only successful fetches are cached.
    suspend fun shareSong(songId: String, channel: String): AppResult<SongShareLink> {
        // The lock is held across the network call, so concurrent shares run one at a time, and a
        // second caller for the same song gets the cached link.
        return storage.withLock {
            // withLock is inline, so this return exits shareSong directly, and the lock is still
            // released.
            cache[songId]?.let { return AppResult.Success(it) }

            val result = fetchShare(songId, channel)
            if (result is AppResult.Success) {
                cache[songId] = result.value
            }
            result
        }
    }

    private suspend fun fetchShare(songId: String, channel: String): AppResult<SongShareLink> {
        return try {
            // The song id is encoded so characters like "/" cannot change the request path.
            val envelope = api.get("api/v1/community/songs/${songId.encodeURLPathPart()}/shares") {
                parameter("channel", channel)
            }.body<ShareEnvelope>()

            if (!envelope.success) {
                val code = envelope.code?.takeIf { it.isNotBlank() } ?: "unknown"
                val msg = envelope.message.orEmpty()
                return AppResult.Failure(AppError.ApiBusiness(code, msg))
            }
            val data = envelope.data
                ?: return AppResult.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
            AppResult.Success(data.toShareInfo(songId))
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                AppResult.Failure(AppError.UnauthorizedError())
            } else {
                // Reading the body can fail. An empty or blank body falls back to the exception
                // message.
                val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
                AppResult.Failure(AppError.HttpError(e.response.status.value, body.ifBlank { e.message ?: "" }, e))
            }
        } catch (e: ResponseException) {
            AppResult.Failure(AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            AppResult.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            AppResult.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            AppResult.Failure(AppError.fromThrowable(e))
        }
    }

}
