package app.share2

import app.analytics2.AnalyticsEvents
import app.analytics2.BusinessTelemetryEvent
import app.home2.Song

// ---- Analytics/snapshot utilities for share2 ----

/**
 * Build a share event for telemetry.
 * Returns null if the share id is blank.
 */
fun buildShareEvent(
    songId: String,
    surface: String,
    detail: String,
    shareId: String
): BusinessTelemetryEvent? {
    // Whitespace is trimmed before checking, so "  ab " is sent as "ab". A share id of only spaces
    // returns null.
    val normalizedShareId = shareId.trim().ifEmpty { null } ?: return null
    return AnalyticsEvents.shareEvent(
        type = "share",
        songId = songId,
        pageId = surface,
        channel = detail,
        shareId = normalizedShareId
    )
}

/**
 * Fields are copied by matching name.
 */
fun Song.toShareSnapshot() = ShareSongSnapshot(
    songId = songId,
    coverUrl = coverUrl,
    title = title,
    audioUrl = audioUrl,
    artist = artist,
    durationMs = durationMs,
)
