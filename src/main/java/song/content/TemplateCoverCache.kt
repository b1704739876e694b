/*
 * Stores cover strings keyed by trimmed templateBizId; addCovers merges cleaned entries, and
 * getCover trims its key the same way before looking it up.
 */
package song.content

class TemplateCoverCache {
    @Volatile
    private var covers: Map<String, String> = emptyMap()

    fun getCover(templateBizId: String): String? {
        return covers[templateBizId.trim()]?.takeIf { value -> value.isNotEmpty() }
    }

    fun addCovers(coversByTemplateBizId: Map<String, String>) {
        val nextCovers = coversByTemplateBizId
            .mapKeys { (templateBizId, _) -> templateBizId.trim() }
            .mapValues { (_, cover) -> cover.trim() }
            .filter { (templateBizId, cover) -> templateBizId.isNotEmpty() && cover.isNotEmpty() }
        if (nextCovers.isEmpty()) return
        // Builds a new map instead of mutating the old one, and new entries overwrite existing
        // ones with the same key.
        covers = covers + nextCovers
    }
}
