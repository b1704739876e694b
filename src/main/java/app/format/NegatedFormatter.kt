/*
 * A Formatter<T?> wrapping another formatter with a predicate over values and a negated flag.
 */
package app.format

internal class NegatedFormatter<T>(
    private val formatter: Formatter<T?>,
    private val allSubFormatsNegative: (T?) -> Boolean,
    private val negated: Boolean
) : Formatter<T?>
