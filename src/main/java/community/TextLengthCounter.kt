/*
 * Counts text in Unicode code points and measures how far it exceeds a limit of 300.
 */
package community

internal object TextLengthCounter {
    fun isWithinLimit(content: String): Boolean = overLimitBy(content) == 0

    // 按码点计数，代理对算作一个字符
    fun countCodePoints(content: String): Int {
        var index = 0
        var count = 0
        while (index < content.length) {
            val current = content[index]
            // A lone surrogate counts as one character on its own.
            index += if (
                current.isHighSurrogate() &&
                index + 1 < content.length &&
                content[index + 1].isLowSurrogate()
            ) {
                2
            } else {
                1
            }
            count += 1
        }
        return count
    }

    fun overLimitBy(content: String): Int {
        // Never negative: 302 code points give 2, and 250 give 0.
        return (countCodePoints(content) - 300).coerceAtLeast(0)
    }
}
