/*
 * Fills a completed remote push's song ids, title and cover from fetched generation details. Where
 * a detail is empty or blank, the message keeps its own value.
 */
package app.notifications

import app.push.PushMessage
import app.push.PushSource

suspend fun enrich(
    message: PushMessage,
    getGenerationDetails: suspend (String) -> GenerationCompletionPushDetails?,
): PushMessage {
    // A null or whitespace-only generation id returns the message unchanged, before any lookup.
    val generationId = message.generationId?.trim()?.takeIf(String::isNotEmpty) ?: return message
    if (!message.isGenerationCompleted() || message.source != PushSource.RemotePush) return message

    val details = getGenerationDetails(generationId) ?: return message
    return message.copy(
        songIds = details.songIds.ifEmpty { message.songIds },
        songName = details.firstSongTitle?.takeIf(String::isNotBlank) ?: message.songName,
        coverUrl = details.firstSongCoverUrl?.takeIf(String::isNotBlank) ?: message.coverUrl,
    )
}
