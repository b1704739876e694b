/*
 * Turns a notification's raw JSON extra text into song and generation ids, image URLs and a
 * business type, then decides whether the notification is a generation result and which image to
 * show. Null, blank or non-object input returns the all-null default with the failure flag false,
 * rather than throwing on malformed JSON.
 */
package community

import app.network3.HttpClientFactory
import kotlinx.serialization.json.jsonObject

data class InboxNotificationExtra(
  val songId: String? = null,
  val generationId: String? = null,
  val coverUrl: String? = null,
  val imageUrl: String? = null,
  val bizType: String? = null,
  val eventId: String? = null,
  val isGenerationFailed: Boolean = false,
) {
  /**
   * Rejects failed generations and payloads with no id; after that, type VIDEO_PRODUCTION alone
   * matches, otherwise bizType must be music_generation_completed, case ignored.
   */
  fun matchesType(messageType: String): Boolean {
    if (isGenerationFailed) return false
    if (songId.isNullOrBlank() && generationId.isNullOrBlank()) return false
    return messageType.equals("VIDEO_PRODUCTION", ignoreCase = true) ||
      bizType.equals(BIZ_TYPE_MUSIC_GENERATION_COMPLETED, ignoreCase = true)
  }

  fun pickImageUrl(messageType: String): String? {
    // INTERACTION prefers coverUrl and other types prefer imageUrl; each falls back to the other,
    // giving null when both are missing.
    return if (messageType.equals("INTERACTION", ignoreCase = true))
      coverUrl ?: imageUrl
    else
      imageUrl ?: coverUrl
  }

  companion object {
    fun parse(raw: String?): InboxNotificationExtra {
      val content = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return InboxNotificationExtra()
      val json = runCatching { HttpClientFactory.json.parseToJsonElement(content).jsonObject }.getOrNull()
        ?: return InboxNotificationExtra()

      val bizType = getTrimmedString(json, "bizType")
      val eventId = getTrimmedString(json, "eventId")
      val status = getTrimmedString(json, "status")
      // status only feeds the failure flag and is not kept.
      val failed = isGenerationFailed(bizType, eventId, status)
      return InboxNotificationExtra(
        songId = findSongId(json),
        generationId =
          getTrimmedString(json, "generationId")
            ?: getTrimmedString(json, "generation_id"),
        coverUrl = getTrimmedString(json, "coverUrl"),
        imageUrl = getTrimmedString(json, "imageUrl"),
        bizType = bizType,
        eventId = eventId,
        isGenerationFailed = failed,
      )
    }
  }
}

private const val BIZ_TYPE_MUSIC_GENERATION_COMPLETED = "music_generation_completed"
