package app.push

import android.net.Uri

/**
 * One push shown to the user, either parsed from an Agoo message body or built locally when the app
 * itself sees a generation start or finish.
 */
data class PushMessage(
    val messageId: String?,
    val title: String,
    val text: String,
    val deeplink: String?,
    val bizType: String?,
    val eventId: String? = null,
    val generationId: String? = null,
    val songIds: List<String> = emptyList(),
    val songName: String? = null,
    val coverUrl: String? = null,
    val source: PushSource = PushSource.RemotePush,
) {
    /** The banner's body line is the message text. */
    val body: String
        get() = text

    fun isGenerationStarted(): Boolean = bizType == BIZ_GENERATION_STARTED

    fun isGenerationCompleted(): Boolean = bizType == BIZ_GENERATION_COMPLETED

    /** The deeplink to open, or null when it is blank or not an app link. */
    fun buildDeeplink(): String? =
        deeplink?.trim()?.takeIf { it.isNotEmpty() && Uri.parse(it).scheme.equals(SCHEME, ignoreCase = true) }

    companion object {
        private const val SCHEME = "happyshrimp"
        private const val BIZ_GENERATION_STARTED = "music_generation_started"
        private const val BIZ_GENERATION_COMPLETED = "music_generation_completed"

        /**
         * The local "generation started" message for a page URL the web view reached after a
         * generation was submitted. A generationId query parameter on the URL is kept; a tap opens
         * the profile, where the running generation is listed.
         */
        fun fromUrl(url: String): PushMessage {
            val generationId = runCatching { Uri.parse(url).getQueryParameter("generationId") }.getOrNull()
                ?.trim()?.takeIf { it.isNotEmpty() }
            return PushMessage(
                messageId = PushIntentHelper.nextMessageId(),
                title = "",
                text = "",
                deeplink = profileDeeplink,
                bizType = BIZ_GENERATION_STARTED,
                generationId = generationId,
                source = PushSource.LocalObservation,
            )
        }
    }
}
