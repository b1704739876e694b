/*
 * Sends Google in-app purchase confirm and check requests as JSON POSTs and turns the reply
 * envelope into a Result2. Both public methods build a body and hand it, with a DTO-to-domain
 * mapper, to requestEnvelopeData. That helper sets up and runs the call, decodes a
 * GooglePayEnvelope of the DTO type, and maps business failures, missing data and thrown
 * exceptions to AppError values; only cancellation propagates.
 */
package billing

import app.billing2.GooglePurchaseCheck
import app.billing2.GooglePurchaseConfirmation
import app.network3.LogRedactor
import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.NullBody
import io.ktor.http.contentType
import io.ktor.util.reflect.TypeInfo
import io.ktor.utils.io.InternalAPI
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf

internal class GooglePurchaseRepository(
    private val httpClient: HttpClient
) : CoroutineScopes {

    /**
     * toPayload must yield a JsonObject, since JsonObject is the body type argument used to
     * serialize this request.
     */
    override suspend fun confirmPurchase(
        planCode: String?,
        inAppPurchaseNo: String?,
        purchaseToken: String
    ): Result2<GooglePurchaseConfirmation> {
        return requestEnvelopeData<GooglePurchaseConfirmationDto, kotlinx.serialization.json.JsonObject, GooglePurchaseConfirmation>(
            path = CONFIRM_PATH,
            body = GooglePurchaseConfirmationBody(
                planCode = planCode,
                inAppPurchaseNo = inAppPurchaseNo,
                purchaseToken = purchaseToken
            ).toPayload()
        ) { dto -> dto.toDomain() }
    }

    /**
     * The plan code and owned-token list go out as a typed GoogleCheckPurchaseBody; an empty list
     * is sent unchanged.
     */
    override suspend fun checkPurchase(
        planCode: String,
        ownedPurchaseTokens: List<String>
    ): Result2<GooglePurchaseCheck> {
        return requestEnvelopeData<GooglePurchaseCheckDto, GoogleCheckPurchaseBody, GooglePurchaseCheck>(
            path = CHECK_PATH,
            body = GoogleCheckPurchaseBody(
                planCode = planCode,
                ownedPurchaseTokenList = ownedPurchaseTokens
            )
        ) { dto -> dto.toDomain() }
    }

    /**
     * Inline and reified so typeOf captures the full generic types of B and of
     * GooglePayEnvelope<T> at each call site, which serialization and decoding need.
     */
    @OptIn(ExperimentalStdlibApi::class, InternalAPI::class)
    private suspend inline fun <reified T : Any, reified B : Any, R> requestEnvelopeData(
        path: String,
        body: B?,
        toDomain: (T) -> R
    ): Result2<R> {
        return try {
            val requestBuilder = HttpRequestBuilder()
            requestBuilder.url(path)
            requestBuilder.header("X-Client-Platform", "android")
            requestBuilder.contentType(ContentType.Application.Json)
            // A missing body is sent as the empty placeholder content, still typed as the body type
            if (body == null) {
                requestBuilder.body = NullBody
            } else {
                requestBuilder.body = body
            }
            val bodyType = typeOf<B>()
            // Body type info is set by hand because the body is assigned directly, not through
            // setBody.
            requestBuilder.bodyType = TypeInfo(B::class, bodyType)
            requestBuilder.method = HttpMethod.Post
            val response = HttpStatement(requestBuilder, httpClient).execute()
            // The envelope TypeInfo carries T, so data is decoded as the DTO; the cast below only
            // narrows the static type.
            val envelopeType = typeOf<GooglePayEnvelope<T>>()
            val envelope = response.call.body(
                TypeInfo(GooglePayEnvelope::class, envelopeType)
            ) as GooglePayEnvelope<T>
            // A false success flag wins over any data: a null or blank errorCode such as "  "
            // becomes "unknown", and the redacted message is cut to 2048 characters, or empty when
            // redaction gives null.
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = envelope.errorCode.orEmpty().ifBlank { "unknown" },
                        message = LogRedactor.redactText(envelope.errorMsg).orEmpty().take(2048)
                    )
                )
            }
            val data = envelope.data
                ?: return Result2.Failure(
                    AppError.ApiBusiness(
                        code = "no_data",
                        message = "Server returned success without data"
                    )
                )
            Result2.Success(toDomain(data))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // A 401 maps to UnauthorizedError; any other client error keeps its status, e.g. 404
            // becomes HttpError with status 404.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = "Google payment request failed"
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = "Google payment request failed"
                )
            )
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError("Google payment network unavailable"))
        } catch (e: io.ktor.serialization.JsonConvertException) {
            Result2.Failure(AppError.UnknownError("Google payment response parsing failed"))
        } catch (e: Throwable) {
            Result2.Failure(AppError.UnknownError("Google payment request failed"))
        }
    }

    private companion object {
        const val CONFIRM_PATH = "api/v1/inAppPurchase/google/confirmPurchase"
        const val CHECK_PATH = "api/v1/inAppPurchase/google/checkPurchase"
    }
}
