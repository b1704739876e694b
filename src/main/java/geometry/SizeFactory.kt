package geometry

import coil3.size.Dimension

/**
 * Creates a size in pixels.
 *
 *     val size = ofPixels(width = 240, height = 120)
 */
public fun ofPixels(width: Int, height: Int): Size {
    // Both axes pass through accessMode before being wrapped as pixels.
    return Size(
        Dimension.Pixels(accessMode(width)),
        Dimension.Pixels(accessMode(height))
    )
}

/**
 * Returns whether [size] carries no dimension on either axis.
 */
public fun isUnspecified(size: Size): Boolean = size == Size.UNSPECIFIED
