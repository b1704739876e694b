/*
 * Holds the current `PerfEventSink`, which starts as `NoOpReporter`.
 */
package app.telemetry

object ReporterHolder {
    @Volatile
    var reporter: PerfEventSink = NoOpReporter
}
