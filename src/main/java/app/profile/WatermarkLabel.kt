package app.profile

/** The watermark value of a song download request. */
object WatermarkLabel {
    /**
     * "true" when the download carries the watermark, "false" when the user left it out. Where the
     * sheet offers no watermark choice, the download keeps it.
     */
    fun build(includeWatermark: Boolean, supportsWatermark: Boolean): String =
        (includeWatermark || !supportsWatermark).toString()
}
