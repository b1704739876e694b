package app.safeguard

import app.logging.BillingLoggers

/** The safeguard code logs through the app's tagged [app.logging.Logger]. */
typealias Logger = app.logging.Logger

/** The logcat logger the safeguard writes to unless it is given another. */
val LogSink: Logger = BillingLoggers.defaultLogger()
