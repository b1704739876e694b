/*
 * A Formatter<T?> wrapping another formatter together with a pad width.
 */
package app.format

internal class PaddedFormatter<T>(
    private val formatter: Formatter<T?>,
    private val padWidth: Int
) : Formatter<T?>
