/*
 * Limits fetches to one per uid per local calendar day by saving the last uid and date in
 * Settings. markFetched stores both after a fetch, and isThrottled compares them with the
 * normalized uid and today's date. A new day or a different uid is let through, while clear
 * forgets the record.
 */
package music.create

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import com.russhwolf.settings.Settings as Settings2
import clock.AppClock

class HomeFetchThrottle(
    private val settings: Settings2,
    private val clock: AppClock = AppClock.Default,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    fun clear() {
        settings.remove(KEY_LAST_FETCH_UID)
        settings.remove(KEY_LAST_FETCH_DATE)
    }

    // True when the same uid was already fetched on the current local date.
    fun isThrottled(uid: String?): Boolean {
        // A stored throttle_enabled flag of false skips the check, and an absent flag counts as
        // true.
        if (!isThrottleEnabled()) return false
        // Null, blank and whitespace-only uids all normalize to empty, so they share one record.
        if (settings.getStringOrNull(KEY_LAST_FETCH_UID) != normalizeUid(uid)) return false
        return settings.getStringOrNull(KEY_LAST_FETCH_DATE) == formatCurrentDate()
    }

    fun isThrottleEnabled(): Boolean = settings.getBoolean(KEY_THROTTLE_ENABLED, true)

    fun markFetched(uid: String?) {
        settings.putString(KEY_LAST_FETCH_UID, normalizeUid(uid))
        settings.putString(KEY_LAST_FETCH_DATE, formatCurrentDate())
    }

    /**
     * LocalDate.toString gives ISO yyyy-mm-dd form in the configured zone, so the day boundary
     * follows that zone.
     */
    private fun formatCurrentDate(): String =
        clock.now()
            .toLocalDateTime(timeZone)
            .date
            .toString()

    companion object {
        private const val KEY_LAST_FETCH_UID = "happyshrimp.create.home.last_fetch_uid"
        private const val KEY_LAST_FETCH_DATE = "happyshrimp.create.home.last_fetch_date"
        private const val KEY_THROTTLE_ENABLED = "happyshrimp.create.home.throttle_enabled"

        // For example, " u1 " becomes "u1", and null or "  " becomes "".
        fun normalizeUid(raw: String?): String =
            raw?.trim()
                ?.takeIf { it.isNotEmpty() }
                .orEmpty()
    }
}
