/*
 * Fetches member data over HTTP and turns each response into a Result2 instead of throwing. Both
 * public methods follow the same path: they build a GET request on the injected client and execute
 * it. They then decode the body into a MemberEnvelope using the full generic type, and check the
 * envelope's success flag and data before mapping DTOs to domain objects. Failures are sorted by a
 * fixed catch order, with client-side HTTP errors routed through apiFailure. The class keeps no
 * state besides the client, so the calls need no particular order.
 */
package billing

import app.billing2.MemberOverview
import app.billing2.SubscriptionHistoryEntry
import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf

/**
 * ## 设计意图
 * 会员接口访问层：经注入的 HTTP 客户端请求会员概览与订阅历史，
 * 响应体按自持的 `MemberEnvelope<T>` 解析。
 *
 * ## 契约
 * - 前置：注入 HTTP 客户端
 * - 后置：Success 携业务体；任何失败映射到 [AppError] 变体
 * - 不变量：CancellationException 重抛（不吞结构化并发取消）；
 *   业务错误与传输/IO 错误走不同变体
 */
@OptIn(ExperimentalStdlibApi::class)
class MemberRepository(
    private val httpClient: HttpClient,
) : MemberApi {
    /**
     * Returns Success only when the envelope reports success and carries data; every other outcome
     * except cancellation ends as a Failure.
     */
    override suspend fun getMemberOverview(): Result2<MemberOverview> {
        return try {
            val builder = HttpRequestBuilder().apply {
                // 请求路径
                url("api/v1/member/overview")
                method = HttpMethod.Get
            }
            val response = HttpStatement(builder, httpClient).execute()

            // The full reified type goes into TypeInfo so the decoder sees the generic argument
            // MemberOverviewDto, not just the raw MemberEnvelope class; the cast that follows is
            // unchecked.
            val type = typeOf<MemberEnvelope<MemberOverviewDto>>()
            val envelope = response.call.body(
                TypeInfo(MemberEnvelope::class, type)
            ) as MemberEnvelope<MemberOverviewDto>

            // A missing or blank errorCode becomes "unknown": null, "" or "  " all give that code,
            // while "E42" passes through unchanged; a null errorMsg becomes an empty message.
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode?.takeIf { it.isNotBlank() } ?: "unknown",
                        message = envelope.errorMsg.orEmpty()
                    )
                )
            }
            // A success flag with null data is still a failure, reported as business error no_data
            // rather than as an empty Success.
            val dto = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness(
                        code = "no_data",
                        message = "Server returned success without data"
                    )
                )
            Result2.Success(dto.toDomain())
        } catch (e: ClientRequestException) {
            // apiFailure picks UnauthorizedError or HttpError from the response status.
            apiFailure<MemberOverview>(e)
        } catch (e: ServerResponseException) {
            // The status code and exception message are kept as they are; the response body is not
            // read for these errors.
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Placed before the IOException and Throwable branches so a cancelled coroutine is
            // rethrown instead of being mapped into a Failure.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: java.io.IOException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            // Decoding errors go to UnknownError with the exception message prefixed, which keeps
            // them apart from transport errors.
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            // Anything not matched above is converted by AppError.map.
            Result2.Failure(AppError.map(e))
        }
    }

    /**
     * Uses the same request, decode, check and catch sequence as getMemberOverview, but adds
     * paging parameters and maps a list.
     */
    override suspend fun getSubscriptionHistory(
        offset: Int,
        size: Int,
    ): Result2<List<SubscriptionHistoryEntry>> {
        return try {
            val builder = HttpRequestBuilder().apply {
                // 请求路径与分页查询参数
                url("api/v1/member/subscriptionHistory")
                // offset and size are sent unchanged with no range check here; for example, offset
                // 20 and size 10 give ?offset=20&size=10.
                parameter("offset", offset)
                parameter("size", size)
                method = HttpMethod.Get
            }
            val response = HttpStatement(builder, httpClient).execute()

            val type = typeOf<MemberEnvelope<List<SubscriptionHistoryEntryDto>>>()
            val envelope = response.call.body(
                TypeInfo(MemberEnvelope::class, type)
            ) as MemberEnvelope<List<SubscriptionHistoryEntryDto>>

            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode?.takeIf { it.isNotBlank() } ?: "unknown",
                        message = envelope.errorMsg.orEmpty()
                    )
                )
            }
            // An empty list is non-null, so it becomes Success(emptyList()); only a null data
            // field yields no_data.
            val dtoList = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness(
                        code = "no_data",
                        message = "Server returned success without data"
                    )
                )
            // Each entry is converted with toItem, so the result keeps the server's order and
            // length.
            Result2.Success(dtoList.map { it.toItem() })
        } catch (e: ClientRequestException) {
            apiFailure<List<SubscriptionHistoryEntry>>(e)
        } catch (e: ServerResponseException) {
            Result2.Failure(AppError.HttpError(e.response.status.value, e.message.orEmpty(), e))
        } catch (e: java.nio.channels.UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // As in getMemberOverview, cancellation must escape before the broader catches below.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: java.io.IOException) {
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.map(e))
        }
    }

    /** HTTP 失败沉淀：401 → UnauthorizedError，其余 → HttpError（消息取响应体文本，空白时取异常消息）。 */
    private suspend fun <T> apiFailure(e: ClientRequestException): Result2<T> =
        if (e.response.status == HttpStatusCode.Unauthorized) {
            // A 401 gives UnauthorizedError with no status or message, and the response body is
            // never read in that case.
            Result2.Failure(AppError.UnauthorizedError())
        } else {
            // If reading the body throws (cancellation aside, which is rethrown) or gives blank
            // text, the exception message is used. For
            // example, an empty 500 body yields the exception's own message.
            val bodyText = runCatching {
                e.response.bodyAsText()
            }.onFailure { if (it is kotlin.coroutines.cancellation.CancellationException) throw it }
                .getOrNull().orEmpty().ifBlank { e.message.orEmpty() }
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = bodyText,
                    cause = e
                )
            )
        }
}
