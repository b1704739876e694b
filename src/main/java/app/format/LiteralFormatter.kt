/*
 * A Formatter<Any?> holding a fixed string, so it accepts any value type.
 */
package app.format

internal class LiteralFormatter(
    private val string: String
) : Formatter<Any?>
