/*
 * Formatter<T?> reading an Int through number, with a minimum digit count.
 */
package app.format

internal class FixedDigitsNumberFormatter<T>(
    private val number: (T?) -> Int,
    private val minDigits: Int
) : Formatter<T?> {
    /**
     * minDigits outside 0..9 throws IllegalArgumentException at construction.
     */
    init {
        require(minDigits >= 0) { "The minimum number of digits ($minDigits) is negative" }
        require(minDigits <= 9) { "The minimum number of digits ($minDigits) exceeds the length of an Int" }
    }
}
