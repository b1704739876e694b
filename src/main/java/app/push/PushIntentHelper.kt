/*
 * Carries a push's fields from the posted notification, through the tap Intent, to the entry point
 * that opens it, and builds log-ready diagnostic strings and receive telemetry. putPushExtras
 * writes six extras and parseOpenTelemetry reads them back, strips them and folds them into a
 * PushOpenTelemetry, so both must use the same keys. In diagnostics the message id is reduced to a
 * hash and the other fields to sanitized single-line text. PushIntentHelper exposes these helpers
 * to outside callers and mints ids for locally built messages.
 */
package app.push

import android.content.Intent
import java.util.concurrent.atomic.AtomicLong
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub

/**
 * PushMessageParser uses this as the deeplink for generation pushes whose payload has no url.
 */
internal const val profileDeeplink: String = "happyshrimp://tab?target=profile"

// 通过 Intent Extras 在通知与打开入口之间传递推送结构化字段。
private const val EXTRA_PUSH_OPEN_SOURCE = "com.fenridor.music.extra.PUSH_OPEN_SOURCE"
private const val EXTRA_PUSH_MESSAGE_ID = "com.fenridor.music.extra.PUSH_MESSAGE_ID"
private const val EXTRA_PUSH_BIZ_TYPE = "com.fenridor.music.extra.PUSH_BIZ_TYPE"
private const val EXTRA_PUSH_EVENT_ID = "com.fenridor.music.extra.PUSH_EVENT_ID"
private const val EXTRA_PUSH_GENERATION_ID = "com.fenridor.music.extra.PUSH_GENERATION_ID"
private const val EXTRA_PUSH_DEEPLINK_VALID = "com.fenridor.music.extra.PUSH_DEEPLINK_VALID"

/**
 * Goes through the same builder that parseOpenTelemetry uses, so log lines written when a
 * notification is posted and when it is opened share one format.
 */
internal fun PushMessage.buildDiagnostics(): String = buildDiagnosticsFields(
    messageId = messageId,
    bizType = bizType,
    eventId = eventId,
    generationId = generationId
)

internal fun Intent.putPushExtras(
    source: String,
    message: PushMessage?,
    messageId: String? = null,
    deeplinkValid: Boolean
) {
    putExtra(EXTRA_PUSH_OPEN_SOURCE, source)
    // The explicit messageId argument is used only when there is no message or the message has no
    // id.
    putExtra(EXTRA_PUSH_MESSAGE_ID, message?.messageId ?: messageId)
    putExtra(EXTRA_PUSH_BIZ_TYPE, message?.bizType)
    putExtra(EXTRA_PUSH_EVENT_ID, message?.eventId)
    putExtra(EXTRA_PUSH_GENERATION_ID, message?.generationId)
    putExtra(EXTRA_PUSH_DEEPLINK_VALID, deeplinkValid)
}

internal fun parseOpenTelemetry(intent: Intent): PushOpenTelemetry? {
    // A missing source extra means the intent did not come from a push, so no telemetry is
    // produced.
    val source = intent.getStringExtra(EXTRA_PUSH_OPEN_SOURCE)?.sanitizeField() ?: return null
    val messageId = intent.getStringExtra(EXTRA_PUSH_MESSAGE_ID)
    val bizType = intent.getStringExtra(EXTRA_PUSH_BIZ_TYPE)
    val eventId = intent.getStringExtra(EXTRA_PUSH_EVENT_ID)
    val generationId = intent.getStringExtra(EXTRA_PUSH_GENERATION_ID)
    val diagnostics = buildDiagnosticsFields(
        messageId = messageId,
        bizType = bizType,
        eventId = eventId,
        generationId = generationId
    )
    // This defaults to false when the extra is absent, which the result below reports as "fail".
    val deeplinkValid = intent.getBooleanExtra(EXTRA_PUSH_DEEPLINK_VALID, false)
    // All six extras are removed after reading, so a second call on the same intent returns null
    // because the source extra is gone.
    intent.removeExtra(EXTRA_PUSH_OPEN_SOURCE)
    intent.removeExtra(EXTRA_PUSH_MESSAGE_ID)
    intent.removeExtra(EXTRA_PUSH_BIZ_TYPE)
    intent.removeExtra(EXTRA_PUSH_EVENT_ID)
    intent.removeExtra(EXTRA_PUSH_GENERATION_ID)
    intent.removeExtra(EXTRA_PUSH_DEEPLINK_VALID)
    return PushOpenTelemetry(
        source = source,
        pushId = messageId ?: eventId ?: generationId ?: "unknown",
        campaignId = eventId ?: bizType ?: "unknown",
        targetPage = intent.data?.host ?: intent.data?.path?.trim('/')?.takeIf { it.isNotBlank() } ?: "unknown",
        result = if (deeplinkValid) "success" else "fail",
        diagnosticFields = "source=$source, deeplinkValid=$deeplinkValid, $diagnostics"
    )
}

/**
 * 仅为远程推送消息记录接收埋点。
 */
internal fun PushMessage.recordDelivery(deliveryState: String) {
    if (source != PushSource.RemotePush) return
    // This uses the same pushId and campaignId fallbacks as parseOpenTelemetry, and pushType
    // defaults to "general" when bizType is null.
    TelemetryHub.instance.track(
        AnalyticsEvents.pushReceive(
            pushId = messageId ?: eventId ?: generationId ?: "unknown",
            campaignId = eventId ?: bizType ?: "unknown",
            pushType = bizType ?: "general",
            deliveryState = deliveryState
        )
    )
}

private fun buildDiagnosticsFields(
    messageId: String?,
    bizType: String?,
    eventId: String?,
    generationId: String?
): String = buildString {
    // Only the message id is hashed; the other fields are written as sanitized text.
    append("messageIdHash=")
    append(hashIdentifier(messageId))
    append(", bizType=")
    append(bizType.sanitizeField())
    append(", eventId=")
    append(eventId.sanitizeField())
    append(", generationId=")
    append(generationId.sanitizeField())
}

/**
 * Null or blank gives "<missing>"; otherwise the hex form of String.hashCode is used, so equal ids
 * always map to the same value within logs.
 */
private fun hashIdentifier(value: String?): String =
    value?.takeIf { it.isNotBlank() }?.let { Integer.toHexString(it.hashCode()) } ?: "<missing>"

/**
 * Null gives "<missing>"; line breaks become spaces and the text is cut to 160 characters, so
 * "a\nb" becomes "a b" and whitespace-only input becomes "<blank>".
 */
private fun String?.sanitizeField(): String {
    val raw = this ?: return "<missing>"
    val oneLine = raw.replace('\n', ' ').replace('\r', ' ')
    return oneLine.take(160).ifBlank { "<blank>" }
}

/** The push intent helpers above, named for callers outside this file. */
object PushIntentHelper {
    /**
     * incrementAndGet makes the first id end in "-1" and keeps ids distinct when two calls fall in
     * the same millisecond.
     */
    private val localMessageCounter = AtomicLong(0L)

    /**
     * This uses the same rules as the private sanitizeField, for callers outside this file.
     */
    fun sanitizeForLog(value: String?): String = value.sanitizeField()

    fun buildDiagnostics(message: PushMessage): String = message.buildDiagnostics()

    fun putPushExtras(
        intent: Intent,
        source: String,
        message: PushMessage?,
        messageId: String? = null,
        deeplinkValid: Boolean
    ) = intent.putPushExtras(source, message, messageId, deeplinkValid)

    fun getProfileDeeplink(): String = profileDeeplink

    /** Ids for messages the app builds itself; unique within the process. */
    fun nextMessageId(): String = "local-${System.currentTimeMillis()}-${localMessageCounter.incrementAndGet()}"
}
