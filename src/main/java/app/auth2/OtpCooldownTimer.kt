package app.auth2

import clock.AppClock

/** Tracks OTP resend cooldowns per key, as deadlines derived from [AppClock]. */
class OtpCooldownTimer(private val clock: AppClock) {
	private val cooldownDeadlines = mutableMapOf<String, Long>()

	/** Seconds remaining before [key] may request another OTP, rounded up; 0 when ready. */
	fun remainingSeconds(key: String): Int {
		// An unknown key defaults to a deadline of 0, which has always passed, so it reports 0.
		val deadline = cooldownDeadlines.getOrElse(key) { 0L }
		val remainingMs = (deadline - clock.now().toEpochMilliseconds()).coerceAtLeast(0L)
		// Rounds up, so 1001 ms left reports 2; 0 appears only once the deadline is reached.
		return ((remainingMs + 999L) / 1000L).toInt()
	}

	/** Starts a [seconds] cooldown for [key]; negative durations count as zero. */
	fun startCooldown(key: String, seconds: Int) {
		// Replaces any earlier deadline for the key.
		cooldownDeadlines[key] = clock.now().toEpochMilliseconds() + seconds.coerceAtLeast(0) * 1000L
	}
}
