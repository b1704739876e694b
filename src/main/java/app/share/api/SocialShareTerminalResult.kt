/*
 * Final outcome reported for a tracked share request, with an optional error code.
 */
package app.share.api

data class SocialShareTerminalResult(
    val requestId: String,
    val channel: SharePlatform,
    val result: ShareStatus,
    val errorCode: ShareErrorCode?,
    val phase: ShareState,
)
