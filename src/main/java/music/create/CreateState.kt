/*
 * Holds the create screen's job, submit and error state plus the streaming toggle. Streaming mode
 * and switch availability are both derived from the nested policy.
 */
package music.create

import app.share.result.DisplayError

data class CreateState(
    val job: CreateJob? = null,
    val isSubmitting: Boolean = false,
    val errorMessage: DisplayError? = null,
    /** 流式创作策略。 */
    val streamingPolicy: StreamingGenerationPolicy = StreamingGenerationPolicy(),
    /** 是否启用流式创作。 */
    val streamingEnabled: Boolean = false,
    /** 用户是否主动切换过流式选择。 */
    val hasStreamingSelection: Boolean = false,
) {
    fun resolveStreamingConfig(): GenerationMode =
        streamingPolicy.resolveMode(streamingEnabled)

    /**
     * Available only when the policy is enabled and also shows the switch.
     */
    val isStreamingAvailable: Boolean
        get() = streamingPolicy.enabled && streamingPolicy.showSwitch
}
