package app.lyrics.editor

/** Index arithmetic for pagers that cycle through a list. */
object PagerMath {
    /** The list index shown on [page] when the pages cycle through [size] items; 0 for an empty list. */
    fun wrapPageIndex(page: Int, size: Int): Int = if (size <= 0) 0 else Math.floorMod(page, size)
}
