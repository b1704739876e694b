package app.analytics

import app.analytics2.Analytics
import app.analytics2.AnalyticsProvider
import app.analytics2.BusinessTelemetryEvent
import app.analytics2.DiagnosticLogEntry
import app.analytics2.EventType
import app.analytics2.LogLevel2
import app.device2.DeviceInfo
import app.log.AppLogger
import app.log.TLogInitHelper
import org.json.JSONObject
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID

/**
 * Telemetry pipeline.
 *
 * Formats diagnostic log entries ([logEvent]) and builds product analytics
 * events ([sendEvent]). The reporter also owns the telemetry identity (user id,
 * segment and session id) and enforces the event contract: whitelisted custom
 * fields, forbidden keys and the fixed product fields in ext.
 *
 * [setUserIds] propagates the identity to the analytics provider, AemAnalytics
 * and TLog.
 */
class TelemetryReporter(
    private val utdid: String,
    private val flavor: String,
    private val appVersion: String,
    /** Resolves the current environment value each time an event is sent. */
    private val environmentProvider: () -> String,
) : AnalyticsProvider {

    // Telemetry identity carried on every product analytics event. @Volatile so
    // updates are visible across threads.
    @Volatile private var userId: String? = null
    @Volatile private var userSegment: String? = null
    @Volatile private var sessionId: String = UUID.randomUUID().toString()

    override fun updateUserAccount(id: String?, segment: String?) {
        // safe() turns CR/LF into spaces, trims and keeps at most 128 chars. A blank id becomes
        // null, so the downstream sinks see null rather than "".
        userId = id.safe()
        userSegment = segment.safe()
        // The provider, AemAnalytics and TLog all receive the sanitized values, not the raw
        // arguments, so they hold the same identity.
        Analytics.instance.provider.updateUserAccount(userId, userSegment)
        AemAnalytics.updateUser(userId, userSegment)
        TLogInitHelper.instance.setUserIdentity(userId = userId, userSegment = userSegment)
    }

    override fun recordEntry(entry: DiagnosticLogEntry) {
        // Forbidden keys are checked after normalization, so "Access Token" is dropped as
        // "access_token". Sorting by the raw key keeps attribute order stable between calls.
        val attrs = entry.attributes.entries
            .asSequence()
            .filter { normalizeKey(it.key) !in FORBIDDEN_KEYS }
            .sortedBy { it.key }
            .joinToString(", ") { (k, v) -> "${normalizeKey(k)}=${sanitizeValue(v, 160)}" }
        // sanitizeValue turns commas into semicolons, so ", " stays an unambiguous separator
        // between fields. Every value is capped at 160 chars.
        val body = buildString {
            append("event=").append(sanitizeValue(entry.event, 160))
            append(", stage=").append(sanitizeValue(entry.stage, 160))
            append(", result=").append(sanitizeValue(entry.result, 160))
            entry.traceId?.takeIf { it.isNotBlank() }?.let {
                append(", traceId=").append(sanitizeValue(it, 160))
            }
            if (attrs.isNotEmpty()) {
                append(", ").append(attrs)
            }
        }
        // The tag is capped at 32 chars. A blank tag falls back to "BusinessTelemetry".
        val tag = sanitizeValue(entry.tag, 32).ifBlank { "BusinessTelemetry" }
        when (entry.level) {
            LogLevel2.Debug -> AppLogger.debug(tag, body)
            LogLevel2.Info -> AppLogger.info(tag, body)
            LogLevel2.Warn -> AppLogger.warn(tag, body)
            LogLevel2.Error -> AppLogger.error(tag, body)
        }
    }

    override fun trackEvent(event: BusinessTelemetryEvent) {
        // An event with a blank id is dropped silently.
        if (event.eventId.isBlank()) return

        // Build the event payload: 10 business custom fields + ext.
        val dimensions = event.dimensions
            .filterKeys { it in CUSTOM_KEYS }
            .mapValues { (_, value) -> sanitizeValue(value?.toString().orEmpty(), 64) }
            .toMutableMap()
        // c9 and c10 are written after filtering, so any c9/c10 the caller supplies is discarded.
        // c9 is "logged_in" only when userId is non-blank.
        val uid = userId
        dimensions["c9"] = if (!uid.isNullOrBlank()) "logged_in" else "guest"
        dimensions["c10"] = sanitizeValue(flavor, 64)

        // login_state and uid read the same userId snapshot as c9, so a guest gets "guest" and an
        // empty uid.
        val ext = linkedMapOf(
            "platform" to "app",                                        // ext fixed
            "flavor" to flavor,
            "host" to flavor,
            "os" to "android",
            "os_version" to DeviceInfo.getOsRelease().orEmpty(),
            "app_version" to appVersion,
            "country" to (Locale.getDefault().country ?: "").lowercase(),
            "environment" to sanitizeValue(environmentProvider(), 256),
            "login_state" to dimensions.getValue("c9"),                 // ext fixed
            "uid" to uid.orEmpty(),                                     // ext fixed (empty if guest)
            "device_id" to utdid,                                       // ext fixed
            "sid" to sessionId,                                         // ext fixed
            "utdid" to utdid,                                           // ext fixed
        )
        // Page params go in first, so the event's own extras win on a shared key.
        (event.pageParams + event.extras).forEach { (k, v) ->
            if (normalizeKey(k) !in FORBIDDEN_KEYS) ext[normalizeKey(k)] = sanitizeValue(v?.toString().orEmpty(), 256)
        }
        // ext travels as a JSON string under the key "ext", next to c1..c10.
        dimensions["ext"] = ext.toJson()

        // toMap() gives the dispatcher a snapshot. AemAnalytics receives the mutable map itself.
        EventDispatcher.dispatch(event.eventId, dimensions.toMap())
        AemAnalytics.trackEvent(event.eventId, event.type.typeCode(), dimensions)
    }

    /** Rotates the session id. */
    override fun flush() {
        sessionId = UUID.randomUUID().toString()
    }

    /** Current telemetry identity map. */
    fun getIdentity(): Map<String, String> = mapOf(
        "device_id" to utdid,
        "uid" to userId.orEmpty(),
        "sid" to sessionId,
    )

    private fun String?.safe(): String? = this?.replace('\n', ' ')
        ?.replace('\r', ' ')
        ?.trim()
        ?.take(128)
        ?.ifEmpty { null }

    /**
     * Example: "User Name!" becomes "user_name_". Hyphens are kept, so "access-token" does not
     * match "access_token". The result is cut to 48 chars.
     */
    private fun normalizeKey(value: String): String =
        value.lowercase().map { ch ->
            if (ch.isLetterOrDigit() || ch == '_' || ch == '-') ch else '_'
        }.joinToString("").take(48)

    /**
     * Trimming happens before truncation, so leading spaces do not use up maxLength. Example: "
     * a,b\n" becomes "a;b".
     */
    private fun sanitizeValue(value: String, maxLength: Int): String =
        value.replace('\n', ' ')
            .replace('\r', ' ')
            .replace(',', ';')
            .trim()
            .take(maxLength)

    /**
     * Short type codes passed to AemAnalytics.trackEvent.
     */
    private fun EventType.typeCode(): String = when (this) {
        EventType.Click -> "CLK"
        EventType.Exposure -> "EXP"
        EventType.System -> "SYS"
    }

    // Serialize ext as a JSON object: JSONObject handles escaping.
    private fun Map<String, String>.toJson(): String =
        JSONObject().apply { this@toJson.forEach { (k, v) -> put(k, v) } }.toString()

    private companion object {
        // Custom dimension keys c1..c8 taken over from the event dimensions.
        private val CUSTOM_KEYS = (1..8).mapTo(LinkedHashSet<String>()) { "c$it" }
        // Keys never forwarded in log attributes or ext.
        private val FORBIDDEN_KEYS = setOf(
            "phone", "phone_number", "email",
            "token", "access_token", "refresh_token", "authorization",
            "prompt", "lyrics",
            "url", "audio_url", "stream_url", "cover_url",
        )
    }
}
