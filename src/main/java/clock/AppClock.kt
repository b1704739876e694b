package clock

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The wall clock the app reads the current time from. Classes take one as a parameter so a test
 * can pass a clock that returns fixed instants; [AppClock.Default] is the system clock.
 */
interface AppClock {
    fun now(): Instant

    /** The system clock. */
    companion object Default : AppClock {
        override fun now(): Instant = Clock.System.now()
    }
}

/** The system clock, under the names the auth, billing, share and creation code use for it. */
val SystemAppClock: AppClock
    get() = AppClock.Default

val DefaultAppClock: AppClock
    get() = AppClock.Default

val SystemClock: AppClock
    get() = AppClock.Default
