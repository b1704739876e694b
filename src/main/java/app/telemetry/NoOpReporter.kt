/*
 * The default `PerfEventSink` held by `ReporterHolder`: every report method accepts its content
 * and does nothing, so reports are discarded until another sink is assigned.
 */
package app.telemetry

object NoOpReporter : PerfEventSink {
    override fun reportLaunch(messageBody: LaunchContent) {}
    override fun reportMemoryTrim(messageBody: MemoryTrimContent) {}
    override fun reportMemorySnapshot(messageBody: MemoryContent) {}
    override fun reportPlaybackStart(messageBody: PlaybackStartContent) {}
    override fun reportFrameSummary(messageBody: FrameSummaryContent) {}
}
