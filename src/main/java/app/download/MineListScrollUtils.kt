package app.download

/** Finds where a pending scroll target sits in a tab's list. */
object MineListScrollUtils {
    /**
     * The position of [uid] in [ids], or null when it is absent. When the id occurs more than once,
     * [cardHint] picks the occurrence at that position; otherwise the first one is taken.
     */
    fun tabBarVisibility(uid: String, ids: List<String>, cardHint: Int?): Int? {
        val matches = ids.indices.filter { index -> ids[index] == uid }
        if (matches.isEmpty()) return null
        return if (cardHint != null && cardHint in matches) cardHint else matches.first()
    }
}
