/*
 * Converts between native bridge results and JSON text, and builds the JavaScript snippets that
 * call into the page's bridge object. serializeResult feeds both script builders, and
 * toJsonLiteral turns every value pasted into a script into a quoted JSON string literal, so the
 * page gets text it decodes itself. parseJsResult checks what the page's script returned.
 * parseParams decodes the raw argument string the page sends to native.
 */
package com.fenridor.music.android.feature.web.jsbridge

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal object JsBridgeCodec {
    /**
     * Strict parsing means malformed text throws, and parseJsonOrNull and parseParams turn that
     * into null or a Failure.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /**
     * Optional fields that are null are left out instead of written as JSON null, so a result with
     * only success=true becomes {"success":true}.
     */
    fun serializeResult(result: JsBridgeResult): String =
        buildJsonObject {
            put("success", result.success)
            result.data?.let { put("data", it) }
            result.message?.let { put("message", it) }
            result.code?.let { put("code", it) }
        }.toString()

    /**
     * The method name and params both reach callJs as JSON string literals, so params {"a":1}
     * arrive as the string "{\"a\":1}" and missing params as the string "null".
     */
    fun buildCallScript(methodName: String, params: JsonElement?): String {
        val encodedMethod = methodName.toJsonLiteral()
        val encodedParams = (params ?: JsonNull).toString().toJsonLiteral()
        // The fallback is a string literal holding a serialized error, so a page without the
        // bridge still returns the same shape parseJsResult accepts.
        val fallback = serializeResult(
            JsBridgeResult.error(
                message = "$methodName not implemented",
                code = "NOT_IMPLEMENTED",
            ),
        ).toJsonLiteral()
        return """
            (function() {
              var bridge = $BRIDGE_OBJECT;
              if (!bridge || typeof bridge.callJs !== "function") {
                return $fallback;
              }
              return bridge.callJs($encodedMethod, $encodedParams);
            })();
        """.trimIndent()
    }

    /**
     * The result reaches callJsCallback as a JSON string plus the caller's id; if the page has no
     * such function, the script does nothing.
     */
    fun buildCallbackScript(result: JsBridgeResult, callbackId: String): String {
        val encodedResult = serializeResult(result).toJsonLiteral()
        val encodedCallbackId = callbackId.toJsonLiteral()
        return """
            (function() {
              var bridge = $BRIDGE_OBJECT;
              if (bridge && typeof bridge.callJsCallback === "function") {
                bridge.callJsCallback($encodedResult, $encodedCallbackId);
              }
            })();
        """.trimIndent()
    }

    fun parseJsResult(rawResult: String?): JsBridgeResult {
        // "null" is the text evaluateJavascript reports when the script's value is undefined or
        // null.
        if (rawResult.isNullOrBlank() || rawResult == "null") {
            return JsBridgeResult.error("JavaScript returned no result", "ErrInvalidResult")
        }
        // The fallback in buildCallScript is such a string: the first parse gives the string, and
        // the second parse gives the object.
        var parsedJson = parseJsonOrNull(rawResult) ?: return rawResult.invalidResult()
        // The script result may arrive as a JSON-encoded string; unwrap it once.
        if (parsedJson is JsonPrimitive && parsedJson.isString) {
            parsedJson = parseJsonOrNull(parsedJson.content) ?: return rawResult.invalidResult()
        }
        val source = parsedJson as? JsonObject ?: return rawResult.invalidResult()
        // success must be a real JSON boolean, so "true" as a string, 1, or a missing field all
        // become invalidResult.
        val success = (source["success"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.booleanOrNull
            ?: return rawResult.invalidResult()
        // A null here means the field has the wrong type, such as a number or object, not that it
        // is absent.
        val message = source.optionalString("message") ?: return rawResult.invalidResult()
        val code = source.optionalString("code") ?: return rawResult.invalidResult()
        // JSON null data is treated as absent, and any other element, including a string, is kept
        // as it is.
        val data = source["data"].takeIf { it !is JsonNull }
        return JsBridgeResult(
            success = success,
            data = data,
            message = message.value,
            code = code.value,
        )
    }

    /**
     * Blank, "undefined" and "null" all mean no payload; malformed JSON gives Failure with the
     * parser's message, since its SerializationException extends IllegalArgumentException.
     */
    fun parseParams(rawParams: String?): ParsedParams {
        if (rawParams.isNullOrBlank() || rawParams == "undefined" || rawParams == "null") {
            return ParsedParams.Success(null)
        }
        return try {
            ParsedParams.Success(json.parseToJsonElement(rawParams))
        } catch (error: IllegalArgumentException) {
            ParsedParams.Failure(error.message ?: "Invalid JSON params")
        }
    }

    /**
     * Two levels of null: a null wrapper marks a wrong type, and a wrapper holding null marks an
     * absent or null field.
     */
    private data class OptionalString(val value: String?)

    private fun JsonObject.optionalString(key: String): OptionalString? =
        when (val value = this[key]) {
            null, JsonNull -> OptionalString(null)
            is JsonPrimitive -> value.takeIf { it.isString }?.content?.let(::OptionalString)
            else -> null
        }

    private fun parseJsonOrNull(raw: String): JsonElement? =
        try {
            json.parseToJsonElement(raw)
        } catch (error: IllegalArgumentException) {
            null
        }

    /**
     * Escapes and quotes the text, so a"b becomes "a\"b" and can be pasted into script source as a
     * literal.
     */
    private fun String.toJsonLiteral(): String = JsonPrimitive(this).toString()

    /**
     * The raw text is kept as data so the caller can inspect what failed to decode.
     */
    private fun String.invalidResult(): JsBridgeResult =
        JsBridgeResult.error(
            message = "Unable to decode JavaScript result",
            code = "ErrInvalidResult",
            data = JsonPrimitive(this),
        )

    private const val BRIDGE_OBJECT = "window.Shrimp"
}
