package app.time

import io.ktor.util.date.Month
import io.ktor.util.date.WeekDay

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

    /**
     * Orders by timestamp alone, while equals compares every field.
     */
    override fun compareTo(other: GMTDate): Int {
        return this.timestamp.compareTo(other.timestamp)
    }
}
