/*
 * Times one load span and turns it into a single appReady event.
 */
package app.analytics2

internal class LoadTimer {
    private var startMillis: Long? = null

    fun start(nowMillis: Long) {
        startMillis = nowMillis.coerceAtLeast(0L)
    }

    fun finish(
        defaultPage: String,
        nowMillis: Long,
        result: String,
        failureCode: String
    ): BusinessTelemetryEvent? {
        val start = startMillis ?: return null
        // Clearing before building makes finish single-use: a second call returns null until start
        // runs again.
        startMillis = null
        return AnalyticsEvents.appReady(
            defaultPage = defaultPage,
            result = result,
            readyCostMs = (nowMillis - start).coerceAtLeast(0L),
            failureCode = failureCode
        )
    }
}
