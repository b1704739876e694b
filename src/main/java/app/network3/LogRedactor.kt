/*
 * Scrubs credentials, purchase identifiers and similar secrets out of log text and URLs.
 * redactLogMessage is the main entry: it caps the length, rewrites parseable JSON by key, then
 * runs a fixed chain of string passes, while redactUrl applies only the purchase-path and
 * query-parameter passes. Each pass scans once and creates a StringBuilder only on its first hit.
 * It copies unchanged spans from copyFrom and returns the original string when nothing matched.
 * Key decisions go through normalizeKey, so lookups ignore case, percent-encoding and punctuation.
 */
package app.network3

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val payMarker = charArrayOf('p', 'a', 'y').joinToString("")

/**
 * Only the normalized copy built further down is consulted, so the snake_case and compact
 * spellings of one name collapse to the same entry.
 */
private val sensitiveKeys = setOf(
    "authorization",
    "accesstoken", "access_token",
    "refreshtoken", "refresh_token",
    "token",
    "streamurl", "stream_url",
    "audiourl", "audio_url",
    "prompt", "lyrics",
    "cookie", "set-cookie", "auth", "",
    "signedtransaction", "signed_transaction",
    "accounttoken", "account_token",
    "appaccounttoken", "app_account_token",
    "receipt",
    "purchasetoken", "purchase_token",
    "oldpurchasetoken", "old_purchase_token",
    "obfuscatedaccountid", "obfuscated_account_id",
    "originaljson", "original_json",
    "signature",
    payMarker + "",
    "inapppurchaseno",
    "transactionid",
    "originaltransactionid",
    "channel" + payMarker + "",
    "channelinapppurchaseno"
)

/**
 * Compared exactly against the trimmed, lowercased name, without normalizing; names missing here
 * still fall through to isSensitiveKey in isSensitiveHeader.
 */
private val sensitiveHeaders = setOf(
    "x-utdid", "x-sign", "", "x-sgext", "",
        "",
    "authorization", "cookie", "set-cookie",
    "x-refresh-token", "x-api-key", "x-auth-token"
)

/**
 * Tested with contains against the normalized key, which has only letters and digits, so these
 * entries carry no punctuation; e.g. csrf-token normalizes to csrftoken and matches through token.
 */
private val sensitiveSubstrings = setOf(
    "authorization",
    "accesstoken",
    "refreshtoken",
    "apikey",
    "accesskey",
    "token",
    "secret",
    "signature",
    "credential",
    "cookie"
)

/**
 * The purchase path is redacted first, then query parameters; e.g. ...?token=abc&x=1 becomes
 * ...?token=<redacted>&x=1.
 */
fun redactUrl(url: String): String = redactQueryParams(redactPurchaseQueryPath(url))

fun redactText(text: String?): String? = redactLogMessage(text)

// Caps the message, redacts JSON keys structurally when it parses, then applies the text passes.
fun redactLogMessage(message: String?): String? {
    // Null passes straight through, so callers can log optional text without checks.
    if (message == null) return null
    // The cut happens before any scanning, which bounds the cost of every later pass, and the
    // appended marker makes the truncation visible in the log.
    val capped = if (message.length > 200000) {
        message.substring(0, 200000) + "\n...(truncated before logging)"
    } else {
        message
    }
    val trimmed = capped.trim()
    // Only trimmed text that starts with { or [ is tried as JSON. A parse error is swallowed by
    // runCatching and the raw capped text is used instead. On success the message is re-serialized
    // compactly, so its original spacing and line breaks are lost.
    val normalizedJson = if (trimmed.startsWith('{') || trimmed.startsWith('[')) {
        runCatching { redactJsonElement(HttpClientFactory.json.parseToJsonElement(trimmed)).toString() }.getOrNull()
    } else {
        null
    }
    // The text passes still run on re-serialized JSON, which catches secrets inside string values
    // whose keys are harmless, such as a Bearer header or a URL with a token parameter.
    val working = normalizedJson ?: capped
    // The innermost call runs first: JSON strings, assignments, header lines, Bearer tokens,
    // JWT-shaped runs, then the purchase path and query parameters. Each pass treats earlier
    // <redacted> markers as ordinary text.
    return redactUrl(
        redactJwts(
            redactBearerTokens(
                redactHeaderLines(
                    redactAssignments(
                        redactJsonStrings(working)
                    )
                )
            )
        )
    )
}

/**
 * A sensitive key replaces its whole value with the string <redacted>, even when that value is a
 * nested object or array. Values under other keys are rebuilt recursively, and primitives pass
 * through unchanged.
 */
private fun redactJsonElement(element: JsonElement): JsonElement {
    return when (element) {
        is JsonObject -> JsonObject(
            element.mapValues { (key, value) ->
                if (isRedactedKey(key)) JsonPrimitive("<redacted>") else redactJsonElement(value)
            }
        )
        is JsonArray -> JsonArray(element.map(::redactJsonElement))
        else -> element
    }
}

private fun isRedactedKey(key: String): Boolean = isSensitiveKey(key)

/**
 * The exact set is checked first, then the normalized and substring checks; e.g. X-Auth-Token hits
 * the set, while X-Session-Token matches only through the token substring.
 */
fun isSensitiveHeader(name: String): Boolean {
    val lower = name.trim().lowercase()
    if (lower in sensitiveHeaders) return true
    return isSensitiveKey(lower)
}

/**
 * Parameter names are percent-decoded by normalizeKey; e.g. access%5Ftoken decodes to access_token
 * and normalizes to accesstoken.
 */
fun isSensitiveParam(name: String): Boolean {
    val lower = name.trim().lowercase()
    if (lower in setOf("auth", "")) return true
    return isSensitiveKey(lower)
}

/**
 * Replaces the segment after each case-insensitive /inAppPurchase/query/ with <redacted>, keeping
 * the prefix itself.
 */
private fun redactPurchaseQueryPath(input: String): String {
    val prefix = "/inAppPurchase/query/"
    var output: StringBuilder? = null
    var copyFrom = 0
    var index = 0
    while (index < input.length) {
        val matchIndex = input.indexOf(prefix, startIndex = index, ignoreCase = true)
        if (matchIndex < 0) break
        val secretStart = matchIndex + prefix.length
        var secretEnd = secretStart
        while (secretEnd < input.length && input[secretEnd] !in charArrayOf() && !input[secretEnd].isWhitespace()) {
            secretEnd++
        }
        // An empty segment, as when the prefix ends the input or is followed by whitespace, is
        // left unchanged.
        if (secretEnd > secretStart) {
            val builder = output ?: StringBuilder(input.length).also { output = it }
            builder.append(input, copyFrom, secretStart)
            builder.append("<redacted>")
            copyFrom = secretEnd
        }
        // Without a redaction the scan moves one past the segment start, so the next indexOf
        // cannot find the same prefix again.
        index = if (secretEnd > secretStart) secretEnd else secretStart + 1
    }
    return output?.append(input, copyFrom, input.length)?.toString() ?: input
}

/**
 * Matches the word Bearer in any letter case when whitespace follows it, then replaces the run of
 * token characters after it; e.g. Authorization: Bearer abc.def becomes Authorization: Bearer
 * <redacted>.
 */
private fun redactBearerTokens(input: String): String {
    var index = 0
    var output: StringBuilder? = null
    var copyFrom = 0
    while (index + 6 < input.length) {
        if (input.regionMatchesIgnoreCase(index, "Bearer") && index + 6 < input.length && input[index + 6].isWhitespace()) {
            var start = index + 6
            // The whitespace between the scheme and the token is copied through unchanged; only
            // the token run is replaced.
            while (start < input.length && input[start].isWhitespace()) start++
            var end = start
            while (end < input.length && input[end].isBearerTokenChar()) end++
            if (end > start) {
                val builder = output ?: StringBuilder(input.length).also { output = it }
                builder.append(input, copyFrom, start)
                builder.append("<redacted>")
                copyFrom = end
                index = end
                continue
            }
        }
        index++
    }
    return output?.append(input, copyFrom, input.length)?.toString() ?: input
}

// Redacts three dot-separated runs of at least eight key characters each.
private fun redactJwts(input: String): String {
    var index = 0
    var copyFrom = 0
    var output: StringBuilder? = null
    while (index < input.length) {
        // A candidate cannot be preceded by a key character, so a match begins only at the start
        // of a run.
        if (!input.startsWith("", index) || index > 0 && input[index - 1].isKeyChar()) {
            index++
            continue
        }
        val headerEnd = input.skipKeyChars(index)
        // Each part needs at least 8 key characters, and the first two must end in a dot; e.g.
        // abcdefgh.ijklmnop.qrstuvwx qualifies, but abc.def.ghi does not.
        if (headerEnd - index < 8 || headerEnd >= input.length || input[headerEnd] != '.') {
            index++
            continue
        }
        val payloadStart = headerEnd + 1
        val payloadEnd = input.skipKeyChars(payloadStart)
        if (payloadEnd - payloadStart < 8 || payloadEnd >= input.length || input[payloadEnd] != '.') {
            index++
            continue
        }
        val signatureStart = payloadEnd + 1
        val end = input.skipKeyChars(signatureStart)
        if (end - signatureStart < 8) {
            index++
            continue
        }
        val builder = output ?: StringBuilder(input.length).also { output = it }
        builder.append(input, copyFrom, index)
        builder.append("<redacted>")
        // The whole three-part run, dots included, becomes a single <redacted>.
        index = end
        copyFrom = index
    }
    return output?.append(input, copyFrom, input.length)?.toString() ?: input
}

private fun redactAssignments(input: String): String {
    var index = 0
    var copyFrom = 0
    var builder: StringBuilder? = null
    while (index < input.length) {
        // Keys are read only from the start of a token run, so the full identifier decides
        // sensitivity and its inner parts are never tested alone.
        if (!input[index].isTokenChar() || index > 0 && input[index - 1].isTokenChar()) {
            index++
            continue
        }
        val keyStart = index
        val keyEnd = input.skipToken(index)
        val key = input.substring(keyStart, keyEnd)
        if (!isSensitiveKey(key)) {
            index = keyEnd
            continue
        }
        var separator = keyEnd
        while (separator < input.length && input[separator].isWhitespace()) separator++
        if (separator >= input.length || input[separator] !in charArrayOf()) {
            index = keyEnd
            continue
        }
        var valueStart = separator + 1
        while (valueStart < input.length && input[valueStart].isWhitespace()) valueStart++
        if (valueStart >= input.length) break
        // A leading single or double quote is kept in the output, and the value runs to the
        // matching unescaped quote.
        val quote = valueStart.takeIf { it < input.length }?.let { input[it] }?.takeIf { it == '"' || it == '\'' }
        val contentStart = if (quote != null) valueStart + 1 else valueStart
        val valueEnd = if (quote != null) {
            input.skipQuoted(contentStart, quote)
        } else {
            val skipped = input.skipAssignmentValue(contentStart)
            // For authorization, a bare Basic or Bearer word is extended over the following
            // credential; e.g. authorization=Bearer abc loses both words, not just the scheme.
            if (normalizeKey(key) == "authorization") {
                val scheme = input.substring(contentStart, skipped).lowercase()
                if (scheme in setOf("basic", "bearer")) {
                    var tokenStart = skipped
                    while (tokenStart < input.length && input[tokenStart].isWhitespace()) tokenStart++
                    input.skipAssignmentValue(tokenStart)
                } else {
                    skipped
                }
            } else {
                skipped
            }
        }
        val out = builder ?: StringBuilder(input.length).also { builder = it }
        out.append(input, copyFrom, valueStart)
        if (quote != null) out.append(quote)
        out.append("<redacted>")
        // The closing quote is copied back when one exists. An unterminated quote runs to the end
        // of the input, so the rest is redacted and no closing quote is added.
        if (quote != null && valueEnd < input.length) {
            out.append(input[valueEnd])
            index = valueEnd + 1
        } else {
            index = valueEnd
        }
        copyFrom = index
    }
    return builder?.append(input, copyFrom, input.length)?.toString() ?: input
}

// Redacts the value of lines shaped like "name: value" or "name=value" whose name is sensitive.
private fun redactHeaderLines(input: String): String {
    var lineStart = 0
    var copyFrom = 0
    var builder: StringBuilder? = null
    while (lineStart < input.length) {
        val lineBreak = input.indexOf('\n', lineStart).takeIf { it >= 0 } ?: input.length
        // A trailing \r is excluded, so CRLF line endings survive after the value is replaced.
        val lineEnd = if (lineBreak > lineStart && input[lineBreak - 1] == '\r') lineBreak - 1 else lineBreak
        val colon = input.indexOf(':', lineStart).takeIf { it in lineStart until lineEnd }
        val equals = input.indexOf('=', lineStart).takeIf { it in lineStart until lineEnd }
        // Whichever of colon or equals comes first on the line splits the name from the value.
        val separator = listOfNotNull(colon, equals).minOrNull()
        // An & after the equals sign marks a query-string-like line, which is not treated as a
        // header; e.g. a=1&token=x is left for redactQueryParams.
        val hasAmpersandBeforeEquals = equals != null && input.indexOf('&', equals + 1).takeIf { it in (equals until lineEnd) } != null
        val header = if (separator != null && !hasAmpersandBeforeEquals) {
            var nameStart = lineStart
            while (nameStart < separator && input[nameStart].isWhitespace()) nameStart++
            var nameEnd = separator
            while (nameEnd > nameStart && input[nameEnd - 1].isWhitespace()) nameEnd--
            if (nameEnd > nameStart && (nameStart until nameEnd).all { index -> input[index].isSimpleNameChar() }) {
                input.substring(nameStart, nameEnd)
            } else {
                null
            }
        } else {
            null
        }
        if (header != null && isSensitiveHeader(header)) {
            // separator is non-null here because header is set only when one exists. Everything
            // from the first non-blank value character to the line end is replaced.
            var valueStart = separator!! + 1
            while (valueStart < lineEnd && (input[valueStart] == ' ' || input[valueStart] == '\t')) valueStart++
            val targetBuilder = builder ?: StringBuilder(input.length).also { builder = it }
            targetBuilder.append(input, copyFrom, valueStart)
            targetBuilder.append("<redacted>")
            copyFrom = lineEnd
        }
        // The last line may have no newline, in which case the loop ends at input.length.
        lineStart = if (lineBreak < input.length) lineBreak + 1 else input.length
    }
    return builder?.append(input, copyFrom, input.length)?.toString() ?: input
}

/**
 * Works on raw text, so it also covers JSON fragments inside non-JSON messages and JSON that
 * failed to parse.
 */
private fun redactJsonStrings(input: String): String {
    var index = 0
    var copyFrom = 0
    var builder: StringBuilder? = null
    while (index < input.length) {
        if (input[index] != '"') {
            index++
            continue
        }
        // Escaped quotes inside the key are skipped, and an unterminated quote ends the pass.
        val keyEnd = input.findUnescapedQuoteEnd(index)
        if (keyEnd < 0) break
        var colon = keyEnd + 1
        while (colon < input.length && input[colon].isWhitespace()) colon++
        if (colon >= input.length || input[colon] != ':') {
            index = keyEnd + 1
            continue
        }
        val key = input.substring(index + 1, keyEnd)
        if (!isRedactedKey(key)) {
            index = keyEnd + 1
            continue
        }
        var valueStart = colon + 1
        while (valueStart < input.length && input[valueStart].isWhitespace()) valueStart++
        if (valueStart >= input.length) break
        val valueEnd = input.skipJsonValue(valueStart)
        val out = builder ?: StringBuilder(input.length).also { builder = it }
        out.append(input, copyFrom, valueStart)
        // The replacement is always a quoted string, whatever the value's type; e.g. "token":
        // {"a":1} becomes "token": "<redacted>".
        out.append('"').append("<redacted>").append('"')
        copyFrom = valueEnd
        index = valueEnd
    }
    return builder?.append(input, copyFrom, input.length)?.toString() ?: input
}

private fun redactQueryParams(input: String): String {
    var index = 0
    var copyFrom = 0
    var builder: StringBuilder? = null
    while (index < input.length) {
        val paramStart = when {
            index == 0 -> 0
            input[index] == '?' || input[index] == '&' -> index + 1
            else -> {
                index++
                continue
            }
        }
        var nameEnd = paramStart
        while (nameEnd < input.length && input[nameEnd].isQueryValueChar()) nameEnd++
        if (nameEnd >= input.length || input[nameEnd] != '=') {
            index++
            continue
        }
        val name = input.substring(paramStart, nameEnd)
        if (!isSensitiveParam(name)) {
            index = nameEnd + 1
            continue
        }
        val valueStart = nameEnd + 1
        // The value stops at a quote, #, &, comma, closing bracket or whitespace, so a URL inside
        // JSON or prose does not consume the text that follows it.
        val valueEnd = input.skipQueryValue(valueStart)
        val out = builder ?: StringBuilder(input.length).also { builder = it }
        out.append(input, copyFrom, valueStart)
        out.append("<redacted>")
        copyFrom = valueEnd
        index = valueEnd
    }
    return builder?.append(input, copyFrom, input.length)?.toString() ?: input
}

// Percent-decodes, trims, lowercases and keeps only letters and digits.
private fun normalizeKey(key: String): String {
    val decoded = percentDecode(key).trim().lowercase()
    val out = StringBuilder(decoded.length)
    for (ch in decoded) {
        if (ch.isLetterOrDigit()) out.append(ch)
    }
    return out.toString()
}

/**
 * Built once when the file is initialized; this works because top-level properties initialize in
 * textual order and sensitiveKeys is declared earlier.
 */
private val normalizedSensitiveKeys = sensitiveKeys.mapTo(linkedSetOf()) { normalizeKey(it) }

/**
 * A key is sensitive if it matches exactly after normalizing or contains a listed substring; e.g.
 * Refresh-Token matches exactly, while userPassword matches neither.
 */
private fun isSensitiveKey(key: String): Boolean {
    val normalized = normalizeKey(key)
    return normalized in normalizedSensitiveKeys || containsSensitiveSubstring(key)
}

private fun containsSensitiveSubstring(key: String): Boolean {
    val normalized = normalizeKey(key)
    return sensitiveSubstrings.any { normalized.contains(it) }
}

/**
 * Each valid %XX pair becomes one char, and invalid or truncated escapes stay literal. The builder
 * is created lazily with the prefix copied in, so text with no escapes is returned as is.
 */
private fun percentDecode(value: String): String {
    var output: StringBuilder? = null
    var index = 0
    while (index < value.length) {
        if (value[index] == '%' && index + 2 < value.length) {
            val high = value[index + 1].digitToIntOrNull(16)
            val low = value[index + 2].digitToIntOrNull(16)
            if (high != null && low != null) {
                val decoded = output ?: StringBuilder(value.length).also {
                    it.append(value, 0, index)
                    output = it
                }
                decoded.append((high * 16 + low).toChar())
                index += 3
                continue
            }
        }
        output?.append(value[index])
        index++
    }
    return output?.toString() ?: value
}

private fun Char.isBearerTokenChar(): Boolean {
    return isLetterOrDigit() || this == '.' || this == '_' || this == '~' || this == '+' || this == '-' || this == '/' || this == '='
}

private fun Char.isTokenChar(): Boolean = isLetterOrDigit() || this == '_' || this == '-' || this == '%'

/**
 * Includes =, so padded base64 segments form one run for the JWT scan.
 */
private fun Char.isKeyChar(): Boolean = isLetterOrDigit() || this == '_' || this == '-' || this == '='

private fun Char.isDelimiter(): Boolean = isWhitespace() || this in charArrayOf()

private fun Char.isSimpleNameChar(): Boolean = isLetterOrDigit() || this == '_' || this == '-'

/**
 * Name characters are anything except the query delimiters, = and whitespace.
 */
private fun Char.isQueryValueChar(): Boolean = !(this == '?' || this == '&' || this == '#' || this == '=' || this.isWhitespace())

private fun Char.isQueryEndChar(): Boolean =
    this == '"' || this == '#' || this == '&' || this == '\'' || this == ',' || this == ']' || this == '}' || isWhitespace()

private fun String.skipToken(start: Int): Int {
    var index = start
    while (index < length && this[index].isTokenChar()) index++
    return index
}

private fun String.skipKeyChars(start: Int): Int {
    var index = start
    while (index < length && this[index].isKeyChar()) index++
    return index
}

/**
 * Returns the index of the quote that closes the one at start, skipping backslash escapes, or -1
 * if it is unterminated.
 */
private fun String.findUnescapedQuoteEnd(start: Int): Int {
    var index = start + 1
    while (index < length) {
        when (this[index]) {
            '\\' -> index += 2
            '"' -> return index
            else -> index++
        }
    }
    return -1
}

private fun String.skipAssignmentValue(start: Int): Int {
    var index = start
    while (index < length && !this[index].isDelimiter()) index++
    return index
}

/**
 * Returns length when no closing quote is found, which lets callers treat the rest of the input as
 * the value.
 */
private fun String.skipQuoted(start: Int, quote: Char): Int {
    var index = start
    while (index < length) {
        when {
            this[index] == '\\' && index + 1 < length -> index += 2
            this[index] == quote -> return index
            else -> index++
        }
    }
    return length
}

/**
 * For containers it tracks nesting depth and jumps over strings, so brackets inside strings are
 * ignored; e.g. {"a":"}"} ends after the final brace.
 */
private fun String.skipJsonValue(start: Int): Int {
    if (start >= length) return length
    if (this[start] == '"') {
        val end = findUnescapedQuoteEnd(start)
        return if (end >= 0) end + 1 else length
    }
    if (this[start] != '{' && this[start] != '[') {
        var index = start
        while (index < length && this[index] !in charArrayOf()) index++
        return index
    }
    var index = start
    var depth = 0
    while (index < length) {
        when (this[index]) {
            '"' -> {
                // index now points at the closing quote, and the shared increment below moves past
                // it.
                index = findUnescapedQuoteEnd(index)
                if (index < 0) return length
            }
            '{', '[' -> depth++
            '}', ']' -> {
                depth--
                index++
                if (depth == 0) return index
                continue
            }
        }
        index++
    }
    return length
}

private fun String.skipQueryValue(start: Int): Int {
    var index = start
    while (index < length && !this[index].isQueryEndChar()) index++
    return index
}

/**
 * Compares character by character with lowercasing, and returns false when the region would run
 * past the end.
 */
private fun String.regionMatchesIgnoreCase(start: Int, expected: String): Boolean {
    if (start < 0 || start + expected.length > length) return false
    for (offset in expected.indices) {
        if (this[start + offset].lowercaseChar() != expected[offset].lowercaseChar()) return false
    }
    return true
}
