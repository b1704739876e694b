package geometry

import coil3.size.Dimension

/**
 * Creates a size in pixels.
 *
 *     val size = ofPixels(width = 240, height = 120)
 */
public fun ofPixels(width: Int, height: Int): Size {
    // Dimension.Pixels rejects a value below 1 on either axis.
    return Size(
        Dimension.Pixels(width),
        Dimension.Pixels(height)
    )
}

/**
 * Returns whether [size] carries no dimension on either axis.
 */
public fun isUnspecified(size: Size): Boolean = size == Size.UNSPECIFIED
