package app.telemetry

/**
 * Receives the performance reports: cold launch, memory trims, memory snapshots of a session,
 * playback start timing and frame summaries.
 */
interface PerfEventSink {
    fun reportLaunch(record: LaunchContent)

    fun reportMemoryTrim(record: MemoryTrimContent)

    fun reportMemorySnapshot(record: MemoryContent)

    fun reportPlaybackStart(record: PlaybackStartContent)

    fun reportFrameSummary(record: FrameSummaryContent)
}
