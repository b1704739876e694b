/*
 * Produces a minimal HTML page that writes an access token and three app_ identifiers to
 * localStorage and then redirects, and parses a URL down to its origin. Every value placed in
 * script is JSON-encoded with '<' escaped, so the data cannot end the script tag early.
 */
package app.privacy

import java.net.URI
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object WebAuthHtmlBuilder {

    // 转成 JSON 字符串字面量，并转义 '<'，避免提前闭合 script 标签
    private fun escapeForScript(value: String): String =
        JsonPrimitive(value).toString().replace("<", "\\u003c")

    fun buildRedirectHtml(
        url: String,
        accessToken: String?,
        aemContext: Map<String, String?>,
    ): String {
        // The storage script runs before location.replace, which navigates without leaving this
        // page in history.
        return "<html><head><script>" + buildStorageScript(accessToken, aemContext) +
            "location.replace(" + escapeForScript(url) + ");</script></head></html>"
    }

    fun extractOrigin(url: String): String? {
        return runCatching {
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase()
            val host = uri.rawAuthority?.substringAfterLast('@')?.lowercase()
            // Other schemes or a URI without authority give null, and malformed input throws
            // inside runCatching, which also ends as null.
            if (scheme !in setOf("http", "https") || host.isNullOrEmpty()) {
                null
            } else {
                "$scheme://$host"
            }
        }.getOrNull()
    }

    /**
     * 生成写入 localStorage 的脚本：accessToken 与 app_ 前缀的标识，值为空时移除对应项。
     */
    fun buildStorageScript(
        accessToken: String?,
        aemContext: Map<String, String?>,
    ): String {
        // A null or blank token becomes the JS literal null, which makes the script remove the
        // stored accessToken.
        val source = if (accessToken.isNullOrBlank()) "null" else escapeForScript(accessToken)
        // With only uid set to 42 this gives {"app_device_id":null,"app_uid":"42","app_sid":null},
        // and the null entries make the script remove those keys.
        val extraAemIdentifiers = JsonObject(
            listOf("device_id", "uid", "sid").associate { key ->
                val value = aemContext[key]
                "app_$key" to (if (value.isNullOrBlank()) JsonNull else JsonPrimitive(value))
            }
        ).toString().replace("<", "\\u003c")

        // Does nothing inside frames, and swallows storage errors so that the redirect after it
        // still runs.
        return """
            (function() {
                if (window.top !== window) return;
                try {
                    var token = $source;
                    if (token === null) localStorage.removeItem('accessToken');
                    else localStorage.setItem('accessToken', token);
                    var identifiers = $extraAemIdentifiers;
                    Object.keys(identifiers).forEach(function(key) {
                        if (identifiers[key] === null) localStorage.removeItem(key);
                        else localStorage.setItem(key, identifiers[key]);
                    });
                } catch (_) {}
            })();
        """.trimIndent()
    }
}
