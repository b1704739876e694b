/*
 * Builds a Ktor client plugin that logs each sent request and its outcome to a collector, which by
 * default comes from DeveloperToolsNetworkLog. The Send hook first records the method, URL,
 * headers and request body, then proceeds with the call. It then records either a Real result with
 * status, headers and text body, or a Failed result with whatever response the exception carries.
 * Response bodies are read only for textual content types, after saving the call so the body stays
 * readable downstream. Cancellation is rethrown without a record.
 */
package app.network3

import io.ktor.client.call.save
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlin.text.contains
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
fun DeveloperToolsNetworkPlugin(
    instrumentationProvider: () -> DeveloperToolsNetworkEntry = ::defaultCollector
) = createClientPlugin("DeveloperToolsNetworkPlugin") {
    on(Send) { context ->
        val t = instrumentationProvider()
        val reqTs = io.ktor.util.date.getTimeMillis()
        // Multi-valued headers are flattened into one Header per value, so Accept with two values
        // yields two entries.
        t.recordRequest(
            method = context.method.value,
            url = context.url.buildString(),
            headers = context.headers.entries().flatMap { e -> e.value.map { Header(e.key, it) } },
            body = readRequestBody(context),
            timestampMs = reqTs
        )
        try {
            val call = proceed(context)
            // 只有文本类型的响应才保存调用并读取响应体
            val (savedCall, body) = if (!isTextualContent(call.response.contentType())) {
                // For a missing or non-text content type, the original call passes through unread
                // and the logged body is empty.
                call to ""
            } else {
                // Saving buffers the whole body, so the saved call can be read here and again by
                // later readers.
                withContext(kotlinx.coroutines.Dispatchers.Default) {
                    val saved = call.save()
                    saved to saved.response.bodyAsText()
                }
            }
            t.recordResult(
                response = null,
                result = DeveloperToolsNetworkResult(
                    statusCode = savedCall.response.status.value,
                    headers = savedCall.response.headers.entries().flatMap { e ->
                        e.value.map { Header(e.key, it) }
                    },
                    body = body,
                    source = DeveloperToolsNetworkResult.ResultSource.Real
                ),
                timestampMs = io.ktor.util.date.getTimeMillis()
            )
            // The pipeline continues with the saved call, so callers can still read a body that
            // was already consumed for logging.
            savedCall
        } catch (err: CancellationException) {
            // 取消不记录为失败
            throw err
        } catch (err: Throwable) {
            // Only a ResponseException carries a response; any other failure is logged with status
            // 0 and no headers.
            val resp = (err as? ResponseException)?.response
            t.recordResult(
                response = null,
                result = DeveloperToolsNetworkResult(
                    statusCode = resp?.status?.value ?: 0,
                    headers = resp?.headers?.entries()?.flatMap { e ->
                        e.value.map { Header(e.key, it) }
                    } ?: emptyList(),
                    errorMessage = "${err::class.simpleName ?: "Error"}: ${err.message ?: ""}",
                    source = DeveloperToolsNetworkResult.ResultSource.Failed
                ),
                timestampMs = io.ktor.util.date.getTimeMillis()
            )
            // Rethrown after logging, so the caller sees the same failure as without the plugin.
            throw err
        }
    }
}

private fun defaultCollector(): DeveloperToolsNetworkEntry = DeveloperToolsNetworkLog.instrumentation()

private fun readRequestBody(ctx: HttpRequestBuilder): String = readBodyText(ctx.body)

/** 判断内容类型是否可按文本读取 */
private fun isTextualContent(headers: ContentType?): Boolean {
    if (headers == null) return false
    // A null type is never textual; e.g. application/problem+json, text/plain and
    // application/soap+xml all match.
    return headers.match(ContentType.Application.Json) ||
        headers.contentType == "text" ||
        headers.contentSubtype.contains("json") ||
        headers.contentSubtype.contains("xml") ||
        headers.contentSubtype.contains("x-www-form-urlencoded")
}

/**
 * 提取 HTTP 请求体文本。
 *
 * 只读取 [TextContent] 和可解码的 [OutgoingContent.ByteArrayContent]；
 * 其他类型返回空字符串。
 */
private fun readBodyText(body: Any): String {
    if (body is TextContent) return body.text
    if (body is OutgoingContent.ByteArrayContent) {
        // Any exception while reading or decoding yields an empty string instead of failing the
        // send.
        return runCatching { body.bytes().decodeToString() }.getOrDefault("")
    }
    return ""
}
