/*
 * Gives each grid item a row slot number, starting at 2, and parses slot keys back into numbers.
 */
package app.profile2

/**
 * 为每个条目分配行槽：槽 = 2 + 行号。不分组且总行数不超过两行时全部落在槽 2；
 * 分组时每组另起一行，组前留一个槽。
 */
fun buildGroupSlots(groupSizes: List<Int>, columns: Int, grouped: Boolean): List<Int> {
    // Zero or negative column counts are treated as one column.
    val c = columns.coerceAtLeast(1)
    if (!grouped) {
        val total = groupSizes.sum()
        // Ceiling division, so 5 items in 2 columns make 3 rows.
        val rowsCount = (total + c - 1) / c
        val flat2col = rowsCount <= 2
        return List(total) { i -> if (flat2col) 2 else 2 + (i / c) }
    }
    val slots = mutableListOf<Int>()
    var rowCursor = 0
    for (size in groupSizes) {
        // Example with sizes [3,1] and 2 columns: slots 3,3,4, then cursor 3, then slot 6. An
        // empty group still moves the cursor one row.
        repeat(size) { i -> slots += 2 + rowCursor + 1 + (i / c) }
        rowCursor += (size + c - 1) / c + 1
    }
    return slots
}

/** 行槽 key 的前缀。 */
private const val PROFILE_ROW_SLOT_PREFIX = "profile-row-slot:"

/**
 * 从行槽 key 中解析出槽号；非行槽 key 返回 null。
 * 严格：带前导零或负号的槽号会被拒绝。
 */
fun parseSlotIndex(key: String): Int? {
    if (!key.startsWith(PROFILE_ROW_SLOT_PREFIX)) return null
    val tail = key.removePrefix(PROFILE_ROW_SLOT_PREFIX)
    val n = tail.toIntOrNull() ?: return null
    // The round-trip check rejects forms such as "07" that toIntOrNull would still accept.
    return n.takeIf { it >= 0 && n.toString() == tail }
}
