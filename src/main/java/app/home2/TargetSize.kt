package app.home2

/** Pixel size a cover is decoded at. */
data class TargetSize(
    val width: Int,
    val height: Int
)
