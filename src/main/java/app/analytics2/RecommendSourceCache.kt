/*
 * Remembers where songs, slots and playlists were recommended from, so later events can report an
 * enter_from. Each writer copies a map, edits the copy and publishes it in one volatile write.
 * resolveSource and resolvePopularSource read what putRankSource and putSlotSource store.
 * findCurrentSearch also needs PageContextHolder to report the player page.
 */
package app.analytics2

/**
 * 推荐来源反查缓存：歌曲来源、槽位来源、歌单来源以及最近一次的歌曲/模板组合。
 *
 * 线程安全：所有结构以 @Volatile 整体替换（写时复制），读无锁。每张表上限 256 条，
 * 超出时淘汰最早插入的键。
 */
internal object RecommendSourceCache {

    /**
     * Keyed by trimmed song id; filled by putSongSource and read by getSongSource.
     */
    @Volatile private var songSources: Map<String, String> = emptyMap()
    @Volatile private var slotSources: Map<String, String> = emptyMap()
    /**
     * Keys look like rank:<slotId> or playlist:<playlistId>, which is what resolveSource builds
     * when entryFrom is rank or playlist.
     */
    @Volatile private var playlistSources: Map<String, String> = emptyMap()

    /** 最近一次记录的 songId/templateId。 */
    @Volatile var currentSearch: TemplatePlayerTelemetry? = null
        private set

    /**
     * 反查最终 enter_from：popular_template 原样返回，explore → hit_music，
     * 其余按 `entryFrom:slotId` 查歌单来源。
     */
    fun resolveSource(entryFrom: String, slotId: String?): String? {
        if (entryFrom == "popular_template") return "popular_template"
        if (entryFrom == "explore") return "hit_music"
        // 反查不到 → null，由调用方决定回退值。
        return playlistSources["$entryFrom:${slotId.orEmpty()}"]
    }

    fun resolvePopularSource(entryFrom: String, slotId: String?): String? {
        if (entryFrom == "popular_template") {
            // A non-popular entry, a null slotId or an unknown slot all give null.
            slotId?.let { return slotSources[it] }
        }
        return null
    }

    /** 记录槽位来源；来源为空时移除该槽位。 */
    fun putSlotSource(slotId: String, source: String?) {
        val next = slotSources.toMutableMap()
        val value = source?.trim()?.takeIf { it.isNotEmpty() }
        if (value == null) next.remove(slotId) else next[slotId] = value
        // toMutableMap keeps insertion order, so keys.first() is the oldest key; updating an
        // existing key keeps its original position.
        while (next.size > 256) next.remove(next.keys.first())
        slotSources = next
    }

    /** 按标题或槽位 id 推断 rank 歌单来源，写入 rank 与 playlist 两个键。 */
    fun putRankSource(slotId: String, playlistId: String?, title: String) {
        val slotTokens = listOf("trending", "foryou", "newsongs")
        val titleKey = normalizeKey(title)
        val slotKey = normalizeKey(slotId)
        // Example: title "For You" normalizes to foryou and matches; slot rank_new ends with new
        // and maps to newsongs.
        val token = slotTokens.firstOrNull { titleKey == it || slotKey.endsWith(it) }
            ?: if (slotKey.endsWith("new")) "newsongs" else null
        // A missing token leaves value null, which removes both keys below.
        val value = token?.let { "recommend_$it" }
        val next = playlistSources.toMutableMap()
        listOfNotNull(
            "rank:$slotId",
            playlistId?.takeIf { it.isNotBlank() }?.let { "playlist:$it" }
        ).forEach { key ->
            if (value == null) next.remove(key) else next[key] = value
        }
        while (next.size > 256) next.remove(next.keys.first())
        playlistSources = next
    }

    /** 记录歌曲 → 来源映射。 */
    fun putSongSource(songIds: Collection<String>, source: String?) {
        // A blank source returns before any change, so existing song entries are kept, unlike
        // putSlotSource, which removes the slot.
        val value = source?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val ids = songIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) return
        val next = songSources.toMutableMap()
        ids.forEach { next[it] = value }
        while (next.size > 256) next.remove(next.keys.first())
        songSources = next
    }

    /** 记录 songId/templateId 供播放器模板回查；任一为空时清除。 */
    fun setCurrentSearch(songId: String?, templateId: String?) {
        currentSearch = if (songId.isNullOrBlank() || templateId.isNullOrBlank()) null
            else TemplatePlayerTelemetry(songId, templateId)
    }

    /** 反查某 songId 的父来源；未命中返回 null（caller 决定回退值）。 */
    fun getSongSource(songId: String): String? = songSources[songId.trim()]

    /** currentSearch 仅当 songId 匹配且 currentPageName == "player" 时返回。 */
    fun findCurrentSearch(songId: String?): TemplatePlayerTelemetry? {
        val s = currentSearch ?: return null
        // songId is compared as given, without the trimming that getSongSource applies.
        return if (songId == s.songId && app.analytics2.PageContextHolder.getCurrentPageName() == "player") s else null
    }

    // 小写并只保留字母和数字。
    private fun normalizeKey(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }
}
