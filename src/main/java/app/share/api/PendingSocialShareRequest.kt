/*
 * Persisted record of an in-flight share request, its phase and start time.
 */
package app.share.api

import kotlinx.datetime.Instant

data class PendingSocialShareRequest(
    val requestId: String,
    val channel: SharePlatform,
    val phase: ShareState,
    val startedAt: Instant,
)
