/*
 * A Formatter<T?> holding a function that maps a nullable value to a string.
 */
package app.format

internal class ComputedStringFormatter<T>(
    private val string: (T?) -> String
) : Formatter<T?>
