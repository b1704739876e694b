/*
 * Turns https URLs whose host is registered in HostRegistry into Intent2 navigation targets.
 * isAllowedUrl and resolveUrl both go through extractAllowedHost for the scheme and host check.
 * resolveUrl then splits off the path, query and fragment, decodes the path segments with
 * DeepLinkParser and matches them against fixed route shapes. Page results get their parameters
 * from buildResult. Any URL that fails the check or matches no route becomes Intent2.Unknown
 * carrying the original URL.
 */
package app.deeplink

// LinkResolver — URL → Intent2 转换器
object LinkResolver {

    /** Allowed hosts, taken from HostRegistry */
    fun getAllowedHosts(): Set<String> = HostRegistry.hosts

    fun isAllowedUrl(url: String): Boolean = extractAllowedHost(url) != null

    /**
     * 从 URL 中提取并校验 host。
     * 仅限 https scheme + allowed host。其他一律拒绝（返回 null）。
     */
    private fun extractAllowedHost(url: String): String? {
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) return null
        val scheme = url.substring(0, schemeEnd)
        if (!scheme.equals("https", ignoreCase = true)) return null
        val afterScheme = url.substring(schemeEnd + 3)
        // The authority ends at the first '/', '?' or '#'; if none is present, the whole remainder
        // is the authority.
        val pathStart = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (pathStart >= 0) afterScheme.substring(0, pathStart) else afterScheme
        // 忽略 userinfo, port
        val host = authority.substringAfter('@').substringBefore(':').lowercase()
        return if (host in getAllowedHosts()) host else null
    }

    fun resolveUrl(url: String): Intent2 {
        if (extractAllowedHost(url) == null) return Intent2.Unknown(url)
        val afterHost = url.substring(url.indexOf("://") + 3)
        val pathStart = afterHost.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (pathStart < 0 || afterHost[pathStart] != '/') return Intent2.Unknown(url)
        val full = afterHost.substring(pathStart)  // e.g. "/share/song/{id}?..."
        // The fragment is cut off before the query is split, so "/song/1?a=b#c" gives query "a=b".
        val pathOnly = full.substringBefore('#')
        val qIdx = pathOnly.indexOf('?')
        val path = if (qIdx >= 0) pathOnly.substring(0, qIdx) else pathOnly
        val queryStr = if (qIdx >= 0) pathOnly.substring(qIdx + 1) else ""
        val query = DeepLinkParser.parseQuery(queryStr)
        // Empty segments are dropped, so "/song//5/" still matches as ["song", "5"].
        val segs = path.split('/').filter { it.isNotEmpty() }.map { DeepLinkParser.decodeComponent(it) }

        return when {
            // /share/song/{id}
            segs.size == 3 && segs[0] == "share" && segs[1] == "song" ->
                buildResult("player", query, segs[2], mapOf("autoplay" to "true", "source" to "share"))

            // /song/{id}
            segs.size == 2 && segs[0] == "song" ->
                buildResult("player", query, segs[1])

            // /profile/{id}
            segs.size == 2 && segs[0] == "profile" ->
                buildResult("creator", query, segs[1])

            // /plaza
            segs.size == 1 && segs[0] == "plaza" ->
                Intent2.Tab("square")

            // /create[?prompt=]
            segs.size == 1 && segs[0] == "create" -> {
                // A prompt that is present but fails validation gives Unknown rather than falling
                // back to the plain create tab.
                val prompt = query["prompt"]
                if (prompt != null) {
                    if (CreateRouteParser.isValidPrompt(prompt)) Intent2.Page("create", params = query)
                    else Intent2.Unknown(url)
                } else Intent2.Tab("create")
            }

            // /membership
            segs.size == 1 && segs[0] == "membership" ->
                buildResult("subscriptions", query, null)

            else -> Intent2.Unknown(url)
        }
    }

    private fun buildResult(
        page: String,
        query: Map<String, String>,
        songId: String?,
        extraParams: Map<String, String> = emptyMap()
    ): Intent2 {
        // Map plus keeps the right-hand value on duplicate keys: extraParams override query values
        // and "id" overrides both, so "/share/song/7?autoplay=false&id=9" yields autoplay "true"
        // and id "7".
        val params = query + extraParams + if (songId != null) mapOf("id" to songId) else emptyMap()
        return Intent2.Page(page, params = params)
    }
}
