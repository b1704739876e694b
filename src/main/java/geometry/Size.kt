/*
 * Wraps a coil width and height pair; UNSPECIFIED marks a size with both axes undefined.
 */
package geometry

import coil3.size.Dimension

/**
 * An immutable two-dimensional size.
 */
public data class Size(
    val width: Dimension,
    val height: Dimension
) {
    public companion object {
        public val UNSPECIFIED: Size = Size(Dimension.Undefined, Dimension.Undefined)
    }
}
