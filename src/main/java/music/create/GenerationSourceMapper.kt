package music.create

/**
 * Maps a create request's generation source to the source value of the generation telemetry
 * events.
 */
object GenerationSourceMapper {
    /**
     * The source trimmed and lowercased (original, reuse, remix). A blank source is a plain prompt
     * request, reported as "original" like [GenerationModeResolver] treats it; with no prompt
     * either, it is "unknown".
     */
    fun toTelemetrySource(source: String, prompt: String?): String =
        source.trim().lowercase().ifBlank { if (prompt.isNullOrBlank()) "unknown" else "original" }
}
