/*
 * Converts between custom-scheme deep-link strings and Intent2 values. parse splits the string
 * into scheme, path and query, decodes the query with parseQuery and decodeComponent, and then
 * dispatches on the path to build a Tab, Page or Web intent. Anything it cannot accept comes back
 * as Unknown carrying the original string. toUri goes the other way, choosing the scheme per
 * Market and encoding with encodeComponent, and parseForMarket restricts parsing to one market's
 * scheme. Web links are checked against HostRegistry unless marked external, and create pages are
 * checked through CreateRouteParser.
 */
package app.deeplink

object DeepLinkParser {
    fun parse(uri: String): Intent2 {
        // Only the first "://" splits the string; a value without it, such as "page?target=x", is
        // Unknown.
        val separatorIndex = uri.indexOf("://")
        if (separatorIndex < 0) return Intent2.Unknown(uri)

        val scheme = uri.substring(0, separatorIndex)
        // Both market schemes are accepted here in any letter case; parseForMarket narrows this to
        // one.
        if (!scheme.equals("happyshrimp", ignoreCase = true) &&
            !scheme.equals("happyshrimpi", ignoreCase = true)
        ) return Intent2.Unknown(uri)

        val afterScheme = uri.substring(separatorIndex + 3)
        val queryIndex = afterScheme.indexOf('?')
        // Only the first '?' starts the query, so later '?' characters stay inside the query
        // string. A '#' fragment is not split off.
        val path = if (queryIndex >= 0) afterScheme.substring(0, queryIndex) else afterScheme
        val queryString = if (queryIndex >= 0) afterScheme.substring(queryIndex + 1) else ""
        val params = parseQuery(queryString)

        // Matching ignores case and trailing slashes, so "PAGE/" routes like "page". Deeper paths
        // such as "page/x" are Unknown.
        return when (path.lowercase().trimEnd('/')) {
            "tab" -> parseTab(params, uri)
            "page" -> parsePage(params, uri)
            "web" -> parseWeb(params, uri)
            else -> Intent2.Unknown(uri)
        }
    }

    fun toUri(intent: Intent2, market: Market): String {
        val scheme = schemeFor(market)
        return when (intent) {
            is Intent2.Tab -> "$scheme://tab?target=${encodeComponent(intent.target)}"
            is Intent2.Page -> {
                val builder = StringBuilder("$scheme://page?target=${encodeComponent(intent.target)}")
                // PUSH is left out because parsePage defaults to it, so parsing the result gives
                // back the same mode.
                if (intent.mode != Intent2.PageMode.PUSH) {
                    builder.append("&mode=${intent.mode.name.lowercase()}")
                }
                // Params are appended after target and mode, in the map's iteration order.
                intent.params.forEach { (key, value) ->
                    builder.append("&${encodeComponent(key)}=${encodeComponent(value)}")
                }
                builder.toString()
            }
            is Intent2.Web -> {
                val builder = StringBuilder("$scheme://web?url=${encodeComponent(intent.url)}")
                intent.title?.let { builder.append("&title=${encodeComponent(it)}") }
                // The flag is written only when true; parseWeb treats an absent flag as false.
                if (intent.external) builder.append("&external=true")
                builder.toString()
            }
            is Intent2.Unknown -> intent.uri
        }
    }

    fun parseForMarket(uri: String, market: Market): Intent2 {
        val scheme = uri.substringBefore("://")
        return if (scheme.equals(schemeFor(market), ignoreCase = true)) {
            parse(uri)
        } else {
            Intent2.Unknown(uri)
        }
    }

    fun schemeFor(market: Market): String = when (market) {
        Market.MAINLAND -> "happyshrimp"
        Market.OVERSEAS -> "happyshrimpi"
    }

    private fun parseTab(params: Map<String, String>, original: String): Intent2 {
        // A tab link without a target is Unknown, but an empty "target=" value still passes.
        val target = params["target"] ?: return Intent2.Unknown(original)
        return Intent2.Tab(target = target)
    }

    private fun parsePage(params: Map<String, String>, original: String): Intent2 {
        val target = params["target"] ?: return Intent2.Unknown(original)
        // Create pages need a valid prompt up front, so an invalid prompt makes the whole link
        // Unknown.
        if (target.equals("create", ignoreCase = true) && !CreateRouteParser.isValidPrompt(params["prompt"])) {
            return Intent2.Unknown(original)
        }
        val mode = params["mode"]?.lowercase()
        // Only "sheet", in any case, selects SHEET; a missing mode or any other value falls back
        // to PUSH.
        val pageMode = if (mode == "sheet") Intent2.PageMode.SHEET else Intent2.PageMode.PUSH
        val reservedKeys = setOf("target", "mode")
        // Every key except target and mode, including prompt, travels on in params.
        val extraParams = params.filterKeys { it !in reservedKeys }
        return Intent2.Page(
            target = target,
            mode = pageMode,
            params = extraParams,
        )
    }

    private fun parseWeb(params: Map<String, String>, original: String): Intent2 {
        val url = params["url"] ?: return Intent2.Unknown(original)
        val title = params["title"]
        // Only the value "true", ignoring case, makes a link external; "1" or "yes" do not.
        val external = params["external"]?.equals("true", ignoreCase = true) ?: false
        // External links skip the host check; internal ones must pass isRegisteredWebUrl.
        if (!external && !isRegisteredWebUrl(url)) return Intent2.Unknown(original)
        return Intent2.Web(url = url, title = title, external = external)
    }

    private fun isRegisteredWebUrl(url: String): Boolean {
        val trimmed = url.trim()
        val schemeEnd = trimmed.indexOf(':')
        // A scheme is a leading letter followed by letters, digits, '+', '-' or '.', ending at the
        // first colon, which must be at position 1 or later.
        val hasScheme = schemeEnd > 0 &&
            trimmed[0].isLetter() &&
            trimmed.substring(0, schemeEnd).all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }
        if (!hasScheme) {
            // Values without a scheme are treated as relative paths, unless they begin with "//",
            // "\" or "/\".
            return !trimmed.startsWith("//") && !trimmed.startsWith("\\") && !trimmed.startsWith("/\\")
        }
        val scheme = trimmed.substring(0, schemeEnd)
        if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) return false
        val rest = trimmed.substring(schemeEnd + 1)
        if (!rest.startsWith("//")) return false
        val authority = rest.substring(2).takeWhile { it != '/' && it != '?' && it != '#' && it != '\\' }
        val host = authority.substringAfterLast('@').substringBefore(':').lowercase()
        return host.isNotEmpty() && host in HostRegistry.hosts
    }

    fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        val result = linkedMapOf<String, String>()
        val pairs = query.split('&')
        pairs.forEach { component ->
            val eq = component.indexOf('=')
            // A component starting with '=' has no key and is dropped, and one with no '=' maps to
            // an empty value. A repeated key keeps its later value but stays in its first
            // position.
            if (eq > 0) {
                val key = decodeComponent(component.substring(0, eq))
                val value = decodeComponent(component.substring(eq + 1))
                result[key] = value
            } else if (component.isNotEmpty()) {
                result[decodeComponent(component)] = ""
            }
        }
        return result
    }

    private fun isUrlSafe(char: Char): Boolean {
        return char in 'A'..'Z' ||
            char in 'a'..'z' ||
            char in '0'..'9'
    }

    fun encodeComponent(value: String): String {
        val builder = StringBuilder()
        // Works on UTF-8 bytes, so each byte of a non-ASCII character is escaped separately: "é"
        // becomes "%C3%A9" and a space becomes "%20".
        value.encodeToByteArray().forEach { byte ->
            val code = byte.toInt() and 0xFF
            val char = code.toChar()
            // Only ASCII letters, digits and -_.~ stay literal. Bytes 0x80 and above map to chars
            // outside those ranges, so they are escaped.
            if (isUrlSafe(char) || "-_.~".contains(char)) {
                builder.append(char)
            } else {
                builder.append('%')
                builder.append(code.toString(16).uppercase().padStart(2, '0'))
            }
        }
        return builder.toString()
    }

    // Decodes runs of %XX escapes as UTF-8 bytes; '+' becomes a space.
    fun decodeComponent(value: String): String {
        val builder = StringBuilder()
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // An escape needs two characters after the '%', so a trailing "%4" is copied
            // literally.
            if (char == '%' && index + 2 < value.length) {
                val bytes = mutableListOf<Byte>()
                var cursor = index
                // Consecutive escapes are collected into one byte run so that multibyte UTF-8
                // sequences decode together. The run stops at the first non-hex pair: "%C3%A9%zz"
                // decodes "é" and then copies "%zz" as text.
                while (cursor + 2 < value.length && value[cursor] == '%') {
                    val hex = value.substring(cursor + 1, cursor + 3)
                    val byteValue = hex.toIntOrNull(16) ?: break
                    bytes.add(byteValue.toByte())
                    cursor += 3
                }
                if (bytes.isNotEmpty()) {
                    builder.append(bytes.toByteArray().decodeToString())
                    index = cursor
                    continue
                }
            }

            // '+' becomes a space only outside escapes; "%2B" decodes to a literal plus.
            if (char == '+') {
                builder.append(' ')
            } else {
                builder.append(char)
            }
            index += 1
        }
        return builder.toString()
    }
}
