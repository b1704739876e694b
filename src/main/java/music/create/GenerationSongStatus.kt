/*
 * Serializable lifecycle states of a song generation, with a check for whether a state is final.
 */
package music.create

import kotlinx.serialization.Serializable

@Serializable
enum class GenerationSongStatus {
    Submitted,
    Running,
    Streaming,
    Completed,
    Failed,
    Cancelled,
    Unknown;

    /**
     * Completed, Failed and Cancelled are final; Submitted, Running, Streaming and Unknown are
     * not.
     */
    fun isTerminal(): Boolean = this == Completed || this == Failed || this == Cancelled
}
