package billing

import app.billing2.GooglePurchaseCheck
import app.billing2.GooglePurchaseConfirmation
import app.network3.LogRedactor
import app.share.result.AppError
import app.share.result.Result2
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

internal class GooglePurchaseRepository(
    private val httpClient: pi.a_2
) : CoroutineScopes {

    override suspend fun confirmPurchase(
        planCode: String,
        inAppPurchaseNo: String,
        purchaseToken: String
    ): Result2<GooglePurchaseConfirmation> {
        return requestEnvelopeData<GooglePurchaseConfirmationDto, tk.f0_2, GooglePurchaseConfirmation>(
            path = CONFIRM_PATH,
            body = GooglePurchaseConfirmationBody(
                planCode = planCode,
                inAppPurchaseNo = inAppPurchaseNo,
                purchaseToken = purchaseToken
            ).toJsonObject()
        ) { dto -> dto.toDomain() }
    }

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

    @OptIn(ExperimentalStdlibApi::class)
    private suspend inline fun <reified T : Any, reified B : Any, R> requestEnvelopeData(
        path: String,
        body: B?,
        toDomain: (T) -> R
    ): Result2<R> {
        return try {
            val requestBuilder = bj.c_2()
            bj.e_2.c(requestBuilder, path)
            bj.j_2.b(requestBuilder, "X-Client-Platform", "android")
            fj.t_2.e(requestBuilder, fj.c_2.a_2.a.a())
            // A missing body is sent as the empty placeholder content, still typed as the body type
            if (body == null) {
                requestBuilder.j(gj.b_2.a)
            } else {
                requestBuilder.j(body)
            }
            // The reified typeOf keeps the full generic type of B, which erasure would otherwise
            // drop, so the body is serialized as its declared type.
            val bodyType = typeOf<B>()
            requestBuilder.k(pj.b_2.c(bodyType.javaType, B::class, bodyType))
            requestBuilder.n(fj.u_2.b.e())
            val response = cj.g_2(requestBuilder, httpClient).c()
            // The envelope type includes T, so data is deserialized as T rather than left untyped.
            val envelopeType = typeOf<GooglePayEnvelope<T>>()
            val envelope = response.v().a(
                pj.b_2.c(envelopeType.javaType, GooglePayEnvelope::class, envelopeType)
            ) as GooglePayEnvelope<T>
            // The envelope reports business failures. A null or blank error code becomes
            // "unknown", and the message is redacted and capped at 2048 characters.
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
        } catch (e: vi.c_2) {
            // This one status maps to UnauthorizedError. Every other status from this exception
            // becomes an HttpError carrying the status code.
            if (e.a().f() == fj.w_2.c.U()) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                Result2.Failure(
                    AppError.HttpError(
                        statusCode = e.a().f().e0(),
                        message = "Google payment request failed"
                    )
                )
            }
        } catch (e: vi.a0_2) {
            Result2.Failure(
                AppError.HttpError(
                    statusCode = e.a().f().e0(),
                    message = "Google payment request failed"
                )
            )
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(AppError.NetworkError("Google payment network unavailable"))
        } catch (e: hj.e_2) {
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
