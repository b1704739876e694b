/*
 * Implements the auth API over a Ktor HttpClient. Each call posts to a relative path, decodes the
 * reply as an ApiEnvelope and returns a Result2, and the same catch ladder turns thrown exceptions
 * into AppError cases. SMS send and SMS login derive a country dial code and national digits
 * through normalizePhone or splitPhoneParts, and the login calls add fields from
 * deviceInfoProvider. Some requests set expectSuccess = false, so error statuses are decoded as
 * envelopes; the rest follow the client's own setting. The class keeps no mutable state besides
 * the injected client and provider.
 */
package app.auth.data

import app.devicephone.AuthSession
import app.devicephone.CountryCodes
import app.devicephone.DeviceInfoProvider
import app.share.result.AppError
import app.share.result.AppError.ApiBusiness
import app.share.result.AppError.HttpError
import app.share.result.AppError.NetworkError
import app.share.result.AppError.UnauthorizedError
import app.share.result.AppError.UnknownError
import app.share.result.AppError.ValidationError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException

/**
 * The device provider defaults to the DeviceInfoProvider object and can be replaced through the
 * constructor; only the login calls read it.
 */
class AuthRemoteDataSource(
    private val httpClient: HttpClient,
    private val deviceInfoProvider: DeviceInfoProvider = DeviceInfoProvider,
) : AuthApi {

    override suspend fun sendSmsCode(phone: String): Result2<OtpRequestResponse> {
        return try {
            // With no leading "+", the dial code is always 86, so "138 0013 8000" becomes ("86",
            // "13800138000"). With a "+", CountryCodes decides the split.
            val (dialCode, nationalDigits) = normalizePhone(phone)

            val response = httpClient.post("api/v1/auth/sms/send") {
                contentType(ContentType.Application.Json)
                setBody(SendSmsCodeBody(phone = nationalDigits, countryCode = dialCode))
            }

            // This request keeps the client's expectSuccess setting. The ClientRequestException
            // and ServerResponseException branches run only when that setting makes Ktor throw on
            // 4xx or 5xx. A body that does not match ApiEnvelope ends in the JsonConvertException
            // branch.
            val envelope: ApiEnvelope<SendSmsCodeData> = response.body()
            if (!envelope.success) {
                // A null or blank server code becomes "unknown", and a null message becomes "", so
                // ApiBusiness never gets nulls.
                return Result2.Failure(ApiBusiness((envelope.code ?: "").ifBlank { "unknown" }, envelope.message ?: ""))
            }
            // A success envelope with null data is still a failure, reported under the fixed code
            // "no_data".
            val data = envelope.data ?: return Result2.Failure(ApiBusiness("no_data", "Server returned success without data"))
            // requestId has the "dialCode:digits" shape, for example "86:13800138000", which is
            // the shape splitPhoneParts accepts as rawPhone. A cooldown of 0 or less falls back to
            // 60 seconds, while 30 is kept.
            Result2.Success(
                OtpRequestResponse(
                    requestId = "$dialCode:$nationalDigits", // SMS challenge ID is derived from phone
                    cooldownSeconds = data.cooldownSeconds.takeIf { it > 0 } ?: 60,
                ),
            )
        } catch (e: ClientRequestException) {
            // A 401 becomes UnauthorizedError without reading the body; any other 4xx becomes
            // HttpError carrying the status code.
            val status = e.response.status
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                // Reading the error body can itself throw; that is swallowed, and an empty or
                // blank body falls back to the exception message.
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            // For 5xx the body is not read, and only the exception message is kept.
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            // Only unresolved-host failures map to NetworkError. Other I/O exceptions reach the
            // Throwable branch and AppError.fromThrowable.
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            // The message gets a fixed prefix in front of the parser's message, and the exception
            // is kept as the cause.
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * The entered code is sent in the body's password field. rawPhone is tried first for the phone
     * parts, and phone is used only when rawPhone is not a two-part digit pair.
     */
    override suspend fun loginWithSms(
        phone: String,
        code: String,
        rawPhone: String,
    ): Result2<AuthSession> {
        return try {
            // "86:13800138000" gives ("86", "13800138000") directly. An empty rawPhone splits into
            // one part and falls back to normalizing phone.
            val (dialCode, nationalDigits) = splitPhoneParts(rawPhone, phone)
            // Device info is read before the request is built; deviceModel goes into the
            // deviceName field.
            val deviceInfo = deviceInfoProvider.getDeviceInfo()

            val response = httpClient.post("api/v1/auth/sms/login") {
                // Error responses are read as envelopes instead of throwing
                expectSuccess = false
                contentType(ContentType.Application.Json)
                setBody(
                    SmsLoginBody(
                        phone = nationalDigits,
                        countryCode = dialCode,
                        password = code,
                        deviceId = deviceInfo.deviceId,
                        deviceType = deviceInfo.deviceType,
                        deviceName = deviceInfo.deviceModel,
                        appVersion = deviceInfo.appVersion,
                    ),
                )
            }

            // Because expectSuccess is false, a 4xx or 5xx reply does not raise status exceptions;
            // it is decoded like a success. An error body that is not envelope JSON then ends in
            // the JsonConvertException branch.
            val envelope: ApiEnvelope<LoginResponseData> = response.body()
            // Unlike sendSmsCode, the success and data checks are delegated to EnvelopeMapper
            // here.
            EnvelopeMapper.toResult(envelope)
        } catch (e: ClientRequestException) {
            val status = e.response.status
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * The refresh token travels only in a header; the request has no body or content type.
     */
    override suspend fun refreshToken(refreshToken: String): Result2<AuthSession> {
        return try {
            val response = httpClient.post("api/v1/auth/token/refresh") {
                headers {
                    this["X-Refresh-Token"] = refreshToken
                    this["X-No-Auth"] = "true"
                }
            }

            val envelope: ApiEnvelope<TokenInfo> = response.body()
            if (!envelope.success) {
                return Result2.Failure(ApiBusiness((envelope.code ?: "").ifBlank { "unknown" }, envelope.message ?: ""))
            }
            val data = envelope.data ?: return Result2.Failure(ApiBusiness("no_data", "Server returned success without data"))

            // The session is built with an empty string as its refreshToken argument, not the
            // token sent in the header.
            Result2.Success(
                data.toUserSession(
                    refreshToken = "",
                ),
            )
        } catch (e: ClientRequestException) {
            val status = e.response.status
            // A 401 surfaces as UnauthorizedError
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }
    override suspend fun oauthLogin(
        provider: String,
        idToken: String,
        rawPhone: String,
    ): Result2<AuthSession> {
        // Provider names are matched exactly, so "Google" or "APPLE" get a ValidationError on the
        // "provider" field and no request is made.
        return when (provider) {
            "google" -> googleLogin(idToken)
            "apple" -> appleLogin(idToken)
            else -> Result2.Failure(ValidationError("provider", "Unsupported OAuth provider: $provider"))
        }
    }

    /**
     * Fixes the Google path; the Apple wrapper below differs only in its path.
     */
    private suspend fun googleLogin(idToken: String): Result2<AuthSession> {
        return postMobileLogin("api/v1/auth/google/mobile-login", idToken)
    }

    private suspend fun appleLogin(idToken: String): Result2<AuthSession> {
        return postMobileLogin("api/v1/auth/apple/mobile-login", idToken)
    }

    /**
     * Google and Apple share this request and differ only in path. The ID token is sent as
     * idToken.
     */
    private suspend fun postMobileLogin(
        path: String,
        idToken: String,
    ): Result2<AuthSession> {
        return try {
            // Device info is read before the request; a throw here lands in the Throwable branch.
            val deviceInfo = deviceInfoProvider.getDeviceInfo()

            val response = httpClient.post(path) {
                // Error responses are read as envelopes instead of throwing
                expectSuccess = false
                contentType(ContentType.Application.Json)
                headers {
                    // Only the no-auth marker header is added here; the ID token goes in the body,
                    // not a header.
                    addNoAuthHeader(this)
                }
                // The ip field is always sent as an empty string, and the device description is
                // whatever toSummary produces.
                setBody(
                    MobileLoginBody(
                        idToken = idToken,
                        deviceId = deviceInfo.deviceId,
                        deviceInfo = deviceInfo.toSummary(),
                        ip = "",
                    ),
                )
            }

            val envelope: ApiEnvelope<LoginResponseData> = response.body()
            // Since expectSuccess is false, success and failure replies both go through
            // EnvelopeMapper.
            EnvelopeMapper.toResult(envelope)
        } catch (e: ClientRequestException) {
            val status = e.response.status
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * The reactivate token goes only in a header, and the request has no body.
     */
    override suspend fun reactivateAccount(reactivateToken: String): Result2<AuthSession> {
        return try {
            val response = httpClient.post("api/v1/user/reactivate") {
                // Error responses are read as envelopes instead of throwing
                expectSuccess = false
                headers {
                    // addReactivateHeaders sets both the token header and the no-auth marker.
                    addReactivateHeaders(reactivateToken, this)
                }
            }
            val envelope: ApiEnvelope<LoginResponseData> = response.body()
            EnvelopeMapper.toResult(envelope)
        } catch (e: ClientRequestException) {
            val status = e.response.status
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    override suspend fun deactivateAccount(): Result2<Unit> {
        return try {
            // This request uses the client's expectSuccess setting and sends no body.
            val response = httpClient.post("api/v1/user/deactivate")
            // The body must still decode as ApiEnvelope<DeactivateData>, but only the success flag
            // decides the result; data is never read.
            val envelope: ApiEnvelope<DeactivateData> = response.body()
            if (envelope.success) {
                Result2.Success(Unit)
            } else {
                Result2.Failure(ApiBusiness((envelope.code ?: "").ifBlank { "unknown" }, envelope.message ?: ""))
            }
        } catch (e: ClientRequestException) {
            val status = e.response.status
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    override suspend fun logout(): Result2<Unit> {
        return try {
            // Any response that does not throw counts as success. If the client does not validate
            // status, that includes error statuses.
            httpClient.post("api/v1/auth/logout")
            // The logout response body is not read
            Result2.Success(Unit)
        } catch (e: ClientRequestException) {
            val status = e.response.status
            if (status == HttpStatusCode.Unauthorized) {
                Result2.Failure(UnauthorizedError())
            } else {
                val errorBody = try {
                    e.response.bodyAsText()
                } catch (_: Throwable) {
                    null
                } ?: ""
                Result2.Failure(
                    HttpError(
                        status.value,
                        errorBody.ifBlank { e.message ?: "" },
                        e,
                    ),
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    // Uses a "dialCode:digits" value when both parts are digits, otherwise normalizes the fallback phone
    private fun splitPhoneParts(rawPhone: String, fallbackPhone: String): Pair<String, String> {
        // "1:2025550100" gives ("1", "2025550100"). Because all on an empty string is true, ":"
        // gives ("", "") and "86:" gives ("86", ""). A value with more than one colon falls back.
        val prefixed = rawPhone.split(":")
        if (prefixed.size == 2 && prefixed[0].all { it.isDigit() } && prefixed[1].all { it.isDigit() }) {
            return prefixed[0] to prefixed[1]
        }
        return normalizePhone(fallbackPhone)
    }

    // Falls back to dial code 86 unless a "+" prefixed number has a known dial code
    private fun normalizePhone(phone: String): Pair<String, String> {
        val trimmed = phone.trim()
        // Spaces, dashes, brackets and letters are dropped, so "+86 (138) 0013-8000" yields
        // "8613800138000", and empty input gives ("86", "").
        val digitsOnly = trimmed.removePrefix("+").filter { it.isDigit() }
        return if (phone.trim().startsWith("+")) {
            // If CountryCodes finds no dial code, the digits keep their leading country code, so
            // "+8613800138000" would give ("86", "8613800138000").
            CountryCodes.splitDialCode(digitsOnly) ?: ("86" to digitsOnly)
        } else {
            "86" to digitsOnly
        }
    }

    private fun addNoAuthHeader(headers: HeadersBuilder) {
        // Overwrites any X-No-Auth value already in the builder.
        headers["X-No-Auth"] = "true"
    }

    private fun addReactivateHeaders(token: String, headers: HeadersBuilder) {
        // Both headers replace earlier values with the same names, so repeated calls leave one
        // value each.
        headers["X-Reactivate-Token"] = token
        headers["X-No-Auth"] = "true"
    }
}
