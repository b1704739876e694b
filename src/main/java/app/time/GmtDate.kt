/*
 * Turns an epoch-millisecond instant, or the current time if none is given, into a GMTDate by
 * reading fields from a GMT Calendar. GMTDate values are ordered by timestamp alone.
 */
package app.time

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

private val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")

fun gmtDateOf(instant: Long? = null): GMTDate = Calendar.getInstance(gmtZone, Locale.ROOT).fromCalendar(instant)

fun nowMillis(): Long = System.currentTimeMillis()

/**
 * With a null instant, the calendar keeps its current time.
 */
fun Calendar.fromCalendar(instant: Long?): GMTDate {
    instant?.let { dtm ->
        this.timeInMillis = dtm
    }
    // Both offsets are zero for the GMT calendar, so the timestamp equals the instant.
    val timezoneAlteredTime = this.timeInMillis +
        this[Calendar.ZONE_OFFSET] +
        this[Calendar.DST_OFFSET]

    return GMTDate(
        this[Calendar.SECOND],
        this[Calendar.MINUTE],
        this[Calendar.HOUR_OF_DAY],
        WeekDay.from(((this[Calendar.DAY_OF_WEEK]) + 5) % 7),
        this[Calendar.DAY_OF_MONTH],
        this[Calendar.DAY_OF_YEAR],
        Month.from(this[Calendar.MONTH]),
        this[Calendar.YEAR],
        timezoneAlteredTime,
    )
}

/**
 * Class representing object responsible for storing data about date
 */

data class GMTDate(
    val seconds: Int,
    val minutes: Int,
    val hours: Int,
    val dayOfWeek: WeekDay,
    val dayOfMonth: Int,
    val dayOfYear: Int,
    val month: Month,
    val year: Int,
    val timestamp: Long
) : Comparable<GMTDate> {
    companion object {
        private val EPOCH = gmtDateOf(0)
    }

    override fun compareTo(other: GMTDate): Int {
        return this.timestamp.compareTo(other.timestamp)
    }
}
