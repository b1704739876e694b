package community

import net.jalvovia.RequestExecutor
import net.jalvovia.bodyAsText
import bj.RequestBuilder
import bj.url
import fj.RequestMethod
import fj.StatusCode
import fj.urlEncode
import gk.Mutex
import content.convert.WrappedConversionException
import java.nio.channels.UnresolvedAddressException
import kotlin.reflect.jvm.javaType
import kotlin.reflect.typeOf
import app.share.result.AppError
import app.share.result.AppError.ApiBusiness
import app.share.result.AppError.HttpError
import app.share.result.AppError.NetworkError
import app.share.result.AppError.ParseError
import app.share.result.AppError.UnauthorizedError
import app.share.result.Result2
import pi.HttpClient
import pj.typeInfoImpl
import vi.ClientErrorException
import vi.ServerErrorException

class CommunityRepository(
    private val api: HttpClient,
    private val storage: Mutex,
    private val cache: Map<String, ByteArray>,
) : CommunityService, ReportHandler {

    // Loads the collection status of a song; every failure is mapped to an AppError.
    suspend fun fetchCollectionStatus(songId: String): Result2<CollectionStatus> {
        try {
            val builder = RequestBuilder()
            // The song ID is URL-encoded so characters such as slashes stay within one path
            // segment.
            builder.url("api/v1/community/songs/${songId.urlEncode()}/collections")
            builder.method = RequestMethod.Get
            val response = RequestExecutor(builder, api).execute()
            val type = typeOf<CollectionEnvelope>()
            // A null body fails this cast, and that error is handled by the generic Throwable
            // branch.
            val envelope = response.call.bodyNullable(
                typeInfoImpl(type.javaType, CollectionEnvelope::class, type),
            ) as CollectionEnvelope
            if (!envelope.success) {
                // A missing or blank code becomes "unknown", so a business failure always carries
                // a non-empty code.
                val code = envelope.code.orEmpty().ifBlank { "unknown" }
                return Result2.Failure(ApiBusiness(code, envelope.message.orEmpty()))
            }
            // A response marked successful but with null data is still reported as a failure,
            // under the code "no_data".
            val status = envelope.data
                ?: return Result2.Failure(ApiBusiness("no_data", "Server returned success without data"))
            return Result2.Success(CollectionStatus(collected = status.collected))
        } catch (e: ClientErrorException) {
            // A 401 returns UnauthorizedError straight away, before any attempt to read the
            // response body.
            if (e.response.status == StatusCode.Unauthorized) {
                return Result2.Failure(UnauthorizedError())
            }
            // Prefer the server's error body; fall back to the exception message.
            var message = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
            val statusCode = e.response.status.value
            // A body that could not be read has already become an empty string here.
            if (message.isBlank()) {
                message = e.message ?: ""
            }
            return Result2.Failure(HttpError(statusCode, message, e))
        } catch (e: ServerErrorException) {
            return Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            return Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: WrappedConversionException) {
            return Result2.Failure(ParseError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
