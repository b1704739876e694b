/*
 * Data record of one app launch's timings and context, passed to `reportLaunch`; the nullable
 * fields may be unknown.
 */
package app.telemetry

data class LaunchContent(
    val launchType: String,
    val homeTotalMs: Long,
    val processCreateMs: Long?,
    val activityCreateMs: Long?,
    val firstFrameMs: Long,
    val interactiveMs: Long,
    val networkType: String,
    val isFirstInstall: Boolean,
    val isLoggedIn: Boolean?,
    val extras: Map<String, Any?>
)
