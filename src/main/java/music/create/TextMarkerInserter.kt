/*
 * Inserts a bracketed section marker at the cursor so it starts its own paragraph, and returns the
 * new text with the cursor just after the marker line.
 */
package music.create

/**
 * 文本标记插入器对象
 * 用于在歌词文本中插入段落标记
 */
object TextMarkerInserter {
    /**
     * 在指定文本的指定位置插入标记，自动处理空行和换行
     * @param text String类型的原始文本
     * @param cursor Int类型的插入位置索引
     * @param marker String类型的标记名称
     * @return LyricsSectionInsertion类型的插入结果，包含新文本和新光标位置
     */
    fun insertMarker(text: String, cursor: Int, marker: String): LyricsSectionInsertion {
        // Out-of-range cursors are clamped, so -3 becomes 0.
        val safeCursor = cursor.coerceIn(0, text.length)
        val prefix = text.substring(0, safeCursor)
        val suffix = text.substring(safeCursor)
        // Only the missing newlines are added: prefix "a\n" becomes "a\n\n[Verse]\n".
        val prefixText = when {
            prefix.isEmpty() -> ""
            prefix.endsWith("\n\n") -> ""
            prefix.endsWith("\n") -> "\n"
            else -> "\n\n"
        }
        val markerText = "$prefixText[$marker]\n"
        return LyricsSectionInsertion(
            text = prefix + markerText + suffix,
            cursor = prefix.length + markerText.length,
        )
    }
}
