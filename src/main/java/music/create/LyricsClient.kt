/*
 * Submits a lyrics-generation task over HTTP, then polls that task until the server reports
 * success or failure, or a time limit passes. generate is the entry point: submitLyrics posts the
 * prompt and title and yields a task id, and the loop in generateLyrics alternates queryLyrics
 * calls with fixed delays. Both network methods map Ktor and network exceptions into AppError
 * values in the same way. fetchLyrics turns the resulting Result into an outcome object with a
 * string error code.
 */
package music.create

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import java.nio.channels.UnresolvedAddressException
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import app.share.result.AppError
import result.Result

class LyricsClient(
    private val httpClient: HttpClient
) {
    /**
     * With a 3000 ms interval and a 90 000 ms timeout, polling makes at most about 31 queries,
     * counting the first. Request time also counts toward the timeout, so in practice there are
     * fewer.
     */
    private var pollIntervalMs: Long = 3000
    private var timeoutMs: Long = 90_000

    suspend fun generate(
        userPrompt: String?,
        title: String?
    ): Result<LyricsResult> = generateLyrics(userPrompt, title)

    private suspend fun generateLyrics(
        userPrompt: String?,
        title: String?
    ): Result<LyricsResult> {
        // A failed submit returns its error unchanged, so polling never starts without a task id.
        val taskId = when (val submit = submitLyrics(userPrompt, title)) {
            is Result.Success -> submit.data
            is Result.Failure -> return Result.Failure(submit.error)
        }
        // The clock starts after the submit finishes, so the submit's own latency does not count
        // against the timeout. A monotonic mark is not affected by wall-clock changes.
        val startTime = TimeSource.Monotonic.markNow()
        var pollResult = queryLyrics(taskId)

        // Poll the task until it succeeds, fails or runs past the timeout.
        while (true) {
            when (pollResult) {
                is Result.Failure -> return pollResult
                is Result.Success -> {
                    val data = pollResult.data
                    // Matching uses ROOT-locale uppercasing, so "success" and "Success" both
                    // count. Any other status, such as a pending value, falls through and polling
                    // continues.
                    val status = data.status.uppercase(Locale.ROOT)
                    when (status) {
                        "SUCCESS" -> return Result.Success(
                            LyricsResult(
                                title = data.title.orEmpty(),
                                lyrics = data.lyrics.orEmpty()
                            )
                        )

                        "FAILED" -> return Result.Failure(
                            AppError.ApiBusiness("lyrics.failed", "歌词生成失败")
                        )
                    }
                }
            }

            // The timeout is checked only after a non-terminal status. A response that reports
            // SUCCESS after 90 s still succeeds. A failed query ends polling at once, with no
            // retry.
            val elapsed = startTime.elapsedNow()
            if (elapsed >= timeoutMs.toDuration(DurationUnit.MILLISECONDS)) {
                return Result.Failure(
                    AppError.ApiBusiness("lyrics.timeout", "歌词生成超时，请重试")
                )
            }
            // delay suspends rather than blocking, so cancelling the calling coroutine stops the
            // polling here.
            delay(pollIntervalMs)
            pollResult = queryLyrics(taskId)
        }
    }

    private suspend fun submitLyrics(
        userPrompt: String?,
        title: String?
    ): Result<String> {
        return try {
            // The path is relative, so the final URL depends on how httpClient is configured.
            val resp = httpClient.post("api/v1/lyrics") {
                contentType(ContentType.Application.Json)
                // Null inputs are sent as empty strings, never as JSON nulls.
                setBody(GenLyricsBody(userPrompt.orEmpty(), title.orEmpty()))
            }.body<SubmitLyricsEnvelope>()
            if (!resp.success) {
                Result.Failure(resp.toResult())
            } else {
                val taskId = resp.data?.taskId
                // A blank task id is treated the same as a missing one.
                if (taskId.isNullOrBlank()) {
                    Result.Failure(AppError.ApiBusiness("no_data", "Server returned success without a taskId"))
                } else {
                    Result.Success(taskId)
                }
            }
        } catch (e: ClientRequestException) {
            // A 401 becomes UnauthorizedError. Any other client error uses the response body text
            // as its message, and falls back to the exception message when the body is blank or
            // unreadable.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result.Failure(AppError.UnauthorizedError())
            } else {
                // runCatching keeps a failure while reading the error body from replacing the
                // original error.
                val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
                val message = body.ifBlank { e.message.orEmpty() }
                Result.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = message,
                        cause = e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: UnresolvedAddressException) {
            Result.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: JsonConvertException) {
            Result.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (t: Throwable) {
            Result.Failure(AppError.PlaylistErrorMapper.map(t))
        }
    }

    /**
     * Uses the same error mapping as submitLyrics. A success envelope with no data counts as a
     * failure, so callers always receive data they can inspect.
     */
    private suspend fun queryLyrics(taskId: String): Result<LyricsData> {
        return try {
            val resp = httpClient.get("api/v1/lyrics/$taskId").body<QueryLyricsEnvelope>()
            if (!resp.success) {
                Result.Failure(resp.toResult())
            } else {
                val data = resp.data
                if (data == null) {
                    Result.Failure(AppError.ApiBusiness("no_data", "Server returned success without data"))
                } else {
                    Result.Success(data)
                }
            }
        } catch (e: ClientRequestException) {
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result.Failure(AppError.UnauthorizedError())
            } else {
                val body = runCatching { e.response.bodyAsText() }.getOrNull().orEmpty()
                val message = body.ifBlank { e.message.orEmpty() }
                Result.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = message,
                        cause = e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: UnresolvedAddressException) {
            Result.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: JsonConvertException) {
            Result.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (t: Throwable) {
            Result.Failure(AppError.PlaylistErrorMapper.map(t))
        }
    }

    /**
     * Exactly one side of the outcome is filled. On success only result is set. On failure, result
     * is null and errorCode holds one of these: the HTTP status as text (for example "500"),
     * "network", "unauthorized", a business code such as "lyrics.timeout", or "unknown" for any
     * other AppError.
     */
    suspend fun fetchLyrics(
        prompt: String?,
        style: String? = "STANDARD"
    ): LyricsGenerationOutcome {
        return when (val result = generate(prompt, style)) {
            is Result.Success -> LyricsGenerationOutcome(
                result = result.data,
                errorCode = null,
                errorMessage = null
            )
            is Result.Failure -> {
                // errorMessage comes straight from the error. For a timeout, that is the localized
                // message built in generateLyrics.
                val err = result.error
                LyricsGenerationOutcome(
                    result = null,
                    errorCode = when (err) {
                        is AppError.HttpError -> err.status.toString()
                        is AppError.NetworkError -> "network"
                        is AppError.UnauthorizedError -> "unauthorized"
                        is AppError.ApiBusiness -> err.code
                        else -> "unknown"
                    },
                    errorMessage = err.message
                )
            }
        }
    }
}
