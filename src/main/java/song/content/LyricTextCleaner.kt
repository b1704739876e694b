/*
 * Normalizes lyric text so that each line holding a non-blank bracketed section header, such as
 * "[Chorus]", has exactly one blank line before it, or none when only blank lines come before it.
 */
package song.content

private val sectionLineRegex = Regex("^\\s*\\[(.*)]\\s*$")

fun normalize(text: String): String {
    return removeBlankLinesAroundSections(text)
}

private fun removeBlankLinesAroundSections(text: String): String {
    val lines = text.split('\n')
    val result = mutableListOf<String>()
    for (line in lines) {
        val match = sectionLineRegex.matchEntire(line)
        val sectionName = match?.groupValues?.getOrNull(1)
        if (sectionName != null && sectionName.isNotBlank()) {
            // Drops the whole run of blank lines above the header, so "a\n\n\n[Verse]" becomes
            // "a\n\n[Verse]" once the single blank line is added back.
            while (result.lastOrNull()?.isBlank() == true) {
                result.removeAt(result.lastIndex)
            }
            if (result.isNotEmpty()) {
                result.add("")
            }
        }
        result.add(line)
    }
    return result.joinToString("\n")
}
