/*
 * Serializable policy that picks standard or streaming generation mode from an enabled flag, a
 * switch flag and a configured mode.
 */
package music.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.music.create.StreamingGenerationPolicy")
data class StreamingGenerationPolicy(
    val enabled: Boolean = false,
    val showSwitch: Boolean = false,
    val configuredMode: GenerationMode = GenerationMode.Standard,
    val defaultEnableStream: Boolean = false,
) {
    /**
     * With showSwitch false, streamingEnabled is ignored and configuredMode is returned; when
     * disabled, the result is always Standard.
     */
    fun resolveMode(streamingEnabled: Boolean): GenerationMode =
        when {
            !enabled -> GenerationMode.Standard
            showSwitch && streamingEnabled -> GenerationMode.Streaming
            showSwitch -> GenerationMode.Standard
            else -> configuredMode
        }
}
