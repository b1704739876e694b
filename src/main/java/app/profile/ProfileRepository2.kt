/*
 * Talks to the remote user-profile endpoint and turns each HTTP exchange into a Result2 instead of
 * letting exceptions escape. Each of the three suspend methods sends one request through the
 * shared HttpClient, decodes the reply as a ProfileEnvelope of ProfileData, and maps it to a
 * UserProfile on success. All three share the same ladder of outcomes: envelope-level business
 * failures, 401, other client errors, other response errors, DNS failures, JSON conversion
 * failures and a catch-all. Only coroutine cancellation is allowed to propagate.
 */
package app.profile

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no state besides the injected client, so calls can run concurrently with no ordering
 * between them.
 */
class ProfileRepository2(
    private val httpClient: HttpClient,
) : AudioWatermarkRepository {

    /**
     * Reads the current profile; every path ends in Success or Failure except cancellation, which
     * is rethrown.
     */
    override suspend fun fetchProfile(userId: String): Result2<UserProfile> {
        return try {
            // The path is relative, so it resolves against the injected client's default request
            // settings.
            val response = httpClient.get("api/v1/user/profile")

            // Deserialization errors surface as JsonConvertException and end up in the matching
            // catch below, not as a crash.
            val envelope: ProfileEnvelope<ProfileData> = response.body()
            // A 2xx reply can still be a failure: the envelope's success flag decides, and a
            // success with null data is also treated as a business error with code no_data.
            if (envelope.success) {
                val data = envelope.data
                if (data != null) {
                    Result2.Success(data.toProfile())
                } else {
                    Result2.Failure(app.share.result.AppError.ApiBusiness("no_data", "Server returned success without data"))
                }
            } else {
                // A null or blank code becomes unknown and a null message becomes an empty string;
                // for example code "  " with message null gives ApiBusiness("unknown", "").
                Result2.Failure(
                    app.share.result.AppError.ApiBusiness(
                        envelope.code.orEmpty().ifBlank { "unknown" },
                        envelope.message.orEmpty(),
                    ),
                )
            }
        } catch (e: ClientRequestException) {
            // ClientRequestException is Ktor's 4xx subclass of ResponseException, so it must be
            // caught before the broader ResponseException handler or it would never be reached.
            val statusCode = e.response.status
            // A 401 maps to UnauthorizedError no matter what the response body says.
            if (statusCode == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Prefer the server's response body as the error text, fall back to the exception message
                val text = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
                Result2.Failure(
                    app.share.result.AppError.HttpError(statusCode.value, text.ifBlank { e.message ?: "" }, e),
                )
            }
        } catch (e: ResponseException) {
            // Handles response exceptions that are not client errors, such as server errors, with
            // only the status and exception message.
            Result2.Failure(app.share.result.AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            // Raised when the host name cannot be resolved, so it is reported as a network problem
            // rather than an HTTP one.
            Result2.Failure(app.share.result.AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(app.share.result.AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch so cancelling the calling coroutine is not
            // swallowed into a Failure.
            throw e
        } catch (e: Throwable) {
            // Anything not matched above is classified by AppError.fromThrowable.
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Sends a partial profile edit and returns the profile from the server's reply, using the same
     * outcome mapping as fetchProfile.
     */
    override suspend fun updateProfile(userId: String, edit: ProfileEdit): Result2<UserProfile> {
        return try {
            val response = httpClient.patch("api/v1/user/profile") {
                contentType(ContentType.Application.Json)
                // Only nickname and avatarUrl from the edit are serialized into the JSON body.
                setBody(ProfilePatchBody(edit.nickname, edit.avatarUrl))
            }

            val envelope: ProfileEnvelope<ProfileData> = response.body()
            if (envelope.success) {
                val data = envelope.data
                if (data != null) {
                    Result2.Success(data.toProfile())
                } else {
                    Result2.Failure(app.share.result.AppError.ApiBusiness("no_data", "Server returned success without data"))
                }
            } else {
                Result2.Failure(
                    app.share.result.AppError.ApiBusiness(
                        envelope.code.orEmpty().ifBlank { "unknown" },
                        envelope.message.orEmpty(),
                    ),
                )
            }
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status
            if (statusCode == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                // Reading the body can itself throw, so a failure there yields an empty string;
                // for example a 404 with an empty body reports the exception message instead.
                val text = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
                Result2.Failure(
                    app.share.result.AppError.HttpError(statusCode.value, text.ifBlank { e.message ?: "" }, e),
                )
            }
        } catch (e: ResponseException) {
            Result2.Failure(app.share.result.AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(app.share.result.AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(app.share.result.AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Patches the same profile endpoint with the download-watermark flag and its expiry value, and
     * returns the updated profile.
     */
    override suspend fun updateSettings(
        downloadWatermark: Boolean,
        downloadWatermarkExpireAt: Long,
    ): Result2<UserProfile> {
        return try {
            val response = httpClient.patch("api/v1/user/profile") {
                contentType(ContentType.Application.Json)
                // The expiry is sent as the raw Long passed in, with no conversion here.
                setBody(AudioWatermarkPatchBody(downloadWatermark, downloadWatermarkExpireAt))
            }

            val envelope: ProfileEnvelope<ProfileData> = response.body()
            if (envelope.success) {
                val data = envelope.data
                if (data != null) {
                    Result2.Success(data.toProfile())
                } else {
                    Result2.Failure(app.share.result.AppError.ApiBusiness("no_data", "Server returned success without data"))
                }
            } else {
                Result2.Failure(
                    app.share.result.AppError.ApiBusiness(
                        envelope.code.orEmpty().ifBlank { "unknown" },
                        envelope.message.orEmpty(),
                    ),
                )
            }
        } catch (e: ClientRequestException) {
            val statusCode = e.response.status
            if (statusCode == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val text = runCatching { e.response.bodyAsText() }.getOrNull() ?: ""
                Result2.Failure(app.share.result.AppError.HttpError(statusCode.value, text.ifBlank { e.message ?: "" }, e))
            }
        } catch (e: ResponseException) {
            Result2.Failure(app.share.result.AppError.HttpError(e.response.status.value, e.message ?: "", e))
        } catch (e: UnresolvedAddressException) {
            Result2.Failure(app.share.result.AppError.NetworkError(e.message ?: "", e))
        } catch (e: JsonConvertException) {
            Result2.Failure(app.share.result.AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Ends the same mapping ladder as the other two methods, so a change to one method's
            // error handling needs the same change in all three.
            Result2.Failure(AppError.fromThrowable(e))
        }
    }
}
