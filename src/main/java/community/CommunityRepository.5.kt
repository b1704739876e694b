package community

import app.share.result.AppError
import app.share.result.Result2
import java.nio.channels.UnresolvedAddressException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

internal class CommunityRepository(
    private val api: pi.a_2,
    private val storage: gk.a_2,
    private val cache: Map<*, *>,
) : CommunityService, CommunityDataSource {

    /** Loads the interaction summary of a song, limited to [size] entries. */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun fetchInteractionSummary(songId: String, size: Int): Result2<SongInteractionSummary> {
        try {
            val builder = bj.c_2()
            bj.e_2.c(builder, "api/v1/community/songs/${fj.b_2.p(songId)}/interaction-summary")
            // size is sent unchanged as the limit query parameter, with no range check here.
            bj.j_2.c(builder, "limit", size)
            builder.n(fj.u_2.b.b())
            val response = cj.g_2(builder, api).c()
            // typeOf keeps the full Kotlin type, and javaType, which needs the
            // ExperimentalStdlibApi opt-in, supplies the Java type that the body decoder expects.
            val type = typeOf<SummaryEnvelope>()
            val envelope = response.v().a(pj.b_2.c(type.javaType, SummaryEnvelope::class, type)) as SummaryEnvelope
            if (!envelope.success) {
                // A null or blank code becomes "unknown" and a null message becomes an empty
                // string, so ApiError never holds null.
                val code = envelope.code ?: ""
                return Result2.Failure(AppError.ApiError(code.ifBlank { "unknown" }, envelope.message ?: ""))
            }
            // A success flag without a payload still counts as a failure, with code "no_data".
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiError("no_data", "Server returned success without data"))
            return Result2.Success(data.summary)
        } catch (e: vi.c_2) {
            // This status is reported as Unauthorized without reading the body. Every other status
            // from this exception becomes an HttpError.
            if (e.a().f() == fj.w_2.c.U()) {
                return Result2.Failure(AppError.Unauthorized())
            }
            // Prefer the response body as message; fall back to the exception message
            val body = runCatching { cj.e_2.b(e.a()) }.getOrNull() ?: ""
            val status = e.a().f().e0()
            return Result2.Failure(AppError.HttpError(status, body.ifBlank { e.message ?: "" }, e))
        } catch (e: vi.a0_2) {
            return Result2.Failure(AppError.HttpError(e.a().f().e0(), e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: hj.e_2) {
            return Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /** Loads the like state of a song. */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun fetchLikes(songId: String): Result2<LikeStatus> {
        try {
            val builder = bj.c_2()
            bj.e_2.c(builder, "api/v1/community/songs/${fj.b_2.p(songId)}/likes")
            builder.n(fj.u_2.b.e())
            val response = cj.g_2(builder, api).c()
            val type = typeOf<LikeEnvelope>()
            val envelope = response.v().a(pj.b_2.c(type.javaType, LikeEnvelope::class, type)) as LikeEnvelope
            if (!envelope.success) {
                val code = envelope.code ?: ""
                return Result2.Failure(AppError.ApiError(code.ifBlank { "unknown" }, envelope.message ?: ""))
            }
            // As in fetchInteractionSummary, success without data becomes a "no_data" failure.
            val data = envelope.data
                ?: return Result2.Failure(AppError.ApiError("no_data", "Server returned success without data"))
            return Result2.Success(data.like)
        } catch (e: vi.c_2) {
            // Same Unauthorized mapping as in fetchInteractionSummary.
            if (e.a().f() == fj.w_2.c.U()) {
                return Result2.Failure(AppError.Unauthorized())
            }
            // Prefer the response body as message; fall back to the exception message
            val body = runCatching { cj.e_2.b(e.a()) }.getOrNull() ?: ""
            val status = e.a().f().e0()
            return Result2.Failure(AppError.HttpError(status, body.ifBlank { e.message ?: "" }, e))
        } catch (e: vi.a0_2) {
            return Result2.Failure(AppError.HttpError(e.a().f().e0(), e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            return Result2.Failure(AppError.NetworkError(e.message ?: "", e))
        } catch (e: hj.e_2) {
            return Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            return Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
