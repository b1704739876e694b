/*
 * Fetches create-screen suggestions over HTTP, cleans and normalizes them into a
 * CreateSuggestions, and caches each successful result under its bubbleMode. fetchSuggestions
 * never throws for request or parse errors, only for coroutine cancellation; it returns them as
 * Result2.Failure carrying an AppError. getSuggestions reads the cached copy without any network
 * call, so it returns whatever the last successful fetch for that mode stored.
 */
package feed

import app.share.result.AppError
import app.share.result.Result2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.JsonConvertException
import com.russhwolf.settings.Settings as Settings2
import java.nio.channels.UnresolvedAddressException
import kotlin.coroutines.cancellation.CancellationException

class SuggestionRepository private constructor(
    private val httpClient: HttpClient,
    private val suggestionCache: SuggestionStore?
) {
    /**
     * The public constructor always builds a SuggestionStore from the settings, so the cache is
     * non-null on this path.
     */
    constructor(httpClient: HttpClient, settings: Settings2) : this(
        httpClient,
        SuggestionStore(settings)
    )

    suspend fun fetchSuggestions(bubbleMode: String?): Result2<CreateSuggestions> {
        return try {
            val response = httpClient.get("api/v1/suggestion/get") {
                // A null or blank mode sends no query parameter, so "  " is requested the same way
                // as null.
                bubbleMode?.takeIf { it.isNotBlank() }?.let { mode ->
                    parameter("bubbleMode", mode)
                }
            }
            val envelope = response.body<SuggestionEnvelope>()

            // The code prefers errorCode, then code, and uses "unknown" when both are null or
            // blank; the message prefers errorMsg, then message, then empty.
            if (!envelope.success) {
                return Result2.Failure(
                    AppError.ApiBusiness(
                        code = (envelope.errorCode ?: envelope.code).orEmpty().ifBlank { "unknown" },
                        message = envelope.errorMsg ?: envelope.message.orEmpty()
                    )
                )
            }

            // Missing data becomes a default SuggestionData, so the mapping below still runs.
            val dto = envelope.data ?: SuggestionData()
            // Entries whose prompt is null or whitespace are dropped, so a prompt of "  " yields
            // no suggestion.
            val promptSuggestions = dto.prompts.mapNotNull { item ->
                val prompt = cleanText(item.prompt) ?: return@mapNotNull null
                PromptSuggestion(
                    prompt = prompt,
                    musicMode = normalizeMusicMode(item.musicMode)
                )
            }
            val prompts: List<String> = promptSuggestions.map { it.prompt }
            // When no short prompt survives cleaning, the full prompt texts are used instead.
            val shortPrompts = dto.shortPrompts
                .mapNotNull { cleanText(it) }
                .ifEmpty { prompts }
            val lyricsPrompts = dto.lyricsPrompts.mapNotNull { cleanText(it) }
            val tags = dto.tags.mapNotNull { cleanText(it) }
            // A card without a usable prompt is dropped, and a blank title falls back to the
            // prompt text.
            val promptCards = dto.promptCards.mapNotNull { item ->
                val prompt = cleanText(item.prompt)
                    ?: return@mapNotNull null
                PromptCard(
                    title = cleanText(item.title) ?: prompt,
                    prompt = prompt,
                    musicMode = normalizeMusicMode(item.musicMode)
                )
            }

            val suggestions = CreateSuggestions(
                prompts = prompts,
                shortPrompts = shortPrompts,
                lyricsPrompts = lyricsPrompts,
                tags = tags,
                promptCards = promptCards,
                promptsWithMode = promptSuggestions
            )
            // The cache is written only on success and keyed by the raw bubbleMode, not the
            // trimmed one.
            suggestionCache?.save(bubbleMode, suggestions)
            Result2.Success(suggestions)
        } catch (e: ClientRequestException) {
            // A 401 maps to UnauthorizedError; other 4xx responses use the response body if it is
            // readable and non-blank, otherwise the exception message.
            if (e.response.status == HttpStatusCode.Unauthorized) {
                Result2.Failure(AppError.UnauthorizedError())
            } else {
                val body = runCatching { e.response.bodyAsText() }.getOrNull()
                Result2.Failure(
                    AppError.HttpError(
                        status = e.response.status.value,
                        message = body?.takeIf { it.isNotBlank() } ?: e.message.orEmpty(),
                        cause = e
                    )
                )
            }
        } catch (e: ServerResponseException) {
            Result2.Failure(
                AppError.HttpError(
                    status = e.response.status.value,
                    message = e.message.orEmpty(),
                    cause = e
                )
            )
        } catch (e: UnresolvedAddressException) {
            // An unresolvable host is reported as a network error.
            Result2.Failure(AppError.NetworkError(e.message.orEmpty(), e))
        } catch (e: JsonConvertException) {
            Result2.Failure(AppError.UnknownError("JSON 解析失败: ${e.message}", e))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than reporting a failure.
            // This catch must stay above the Throwable catch.
            throw e
        } catch (e: Throwable) {
            // Any other error is converted by AppError.fromThrowable.
            Result2.Failure(AppError.fromThrowable(e))
        }
    }

    /**
     * Instantly (no network) provide the last cached suggestions for the given
     * [bubbleMode], or an empty set if none.
     */
    fun getSuggestions(bubbleMode: String?): CreateSuggestions =
        suggestionCache?.load(bubbleMode) ?: emptySuggestions()

    /** Trims the text; null, empty or whitespace-only text gives null. */
    private fun cleanText(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }

    /** "INSTRUCTION" in any case or padding stays "INSTRUCTION"; anything else, or none, is "VOCAL". */
    private fun normalizeMusicMode(musicMode: String?): String =
        if (musicMode?.trim().equals("INSTRUCTION", ignoreCase = true)) "INSTRUCTION" else "VOCAL"
}
