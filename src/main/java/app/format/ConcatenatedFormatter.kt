/*
 * A Formatter<T?> holding an ordered list of Formatter<T?> instances.
 */
package app.format

internal class ConcatenatedFormatter<T>(
    private val formatters: List<Formatter<T?>>
) : Formatter<T?>
