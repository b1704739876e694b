@file:JvmName("TextUtils2")

package app.generation

/**
 * Splits by code point, so a surrogate pair stays one two-char string rather than two halves.
 */
fun splitCodePoints(text: String): List<String> = buildList {
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        val sb = StringBuilder()
        sb.appendCodePoint(cp)
        add(sb.toString())
        i += Character.charCount(cp)
    }
}

// Moves the index forward by one for every whole step of 16 held in the accumulated offset.
fun advanceOffset(index: Int, limit: Int, offset: Double, delta: Double): Pair<Int, Double> {
    // Example: offset 10 and delta 40 give 50, which advances three steps and leaves 2.
    val clampedDelta = delta.coerceIn(0.0, 100.0)
    var next = offset + clampedDelta
    var nextIndex = index
    val step = 16L
    while (nextIndex < limit && next >= step) {
        next -= step
        nextIndex += 1
    }
    return nextIndex to next
}
