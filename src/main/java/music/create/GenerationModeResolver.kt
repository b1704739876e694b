package music.create

/**
 * 生成模式解析器对象
 *
 * 根据生成源和参考音频确定最终的生成模式
 */
object GenerationModeResolver {
    fun resolveMode(generationSource: String, refAudio: String?): String {

        // Case-insensitive; a blank source counts as ORIGINAL.
        val requestedMode = generationSource.trim().uppercase().ifBlank { "ORIGINAL" }

        // Keep remix mode stable and let other modes reuse references when provided.

        return if (requestedMode == "REMIX") {
            requestedMode

        } else if (!refAudio.isNullOrBlank()) {

            "REUSE"

        } else if (requestedMode == "ORIGINAL" || requestedMode == "REUSE") {

            requestedMode

        } else {

            "ORIGINAL"

        }

    }

}
