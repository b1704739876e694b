/*
 * Closed set of navigation targets that a deep link can resolve to. Unknown keeps the raw string,
 * and Page defaults to PUSH with no extra params.
 */
package app.deeplink

sealed interface Intent2 {
    data class Page(
        val target: String,
        val mode: PageMode = PageMode.PUSH,
        val params: Map<String, String> = emptyMap()
    ) : Intent2

    data class Tab(val target: String) : Intent2

    data class Web(
        val url: String,
        val title: String? = null,
        val external: Boolean = false
    ) : Intent2

    data class Unknown(val uri: String) : Intent2

    enum class PageMode {
        PUSH,
        SHEET
    }
}
