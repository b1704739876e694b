package app.splash

import android.graphics.Bitmap
import app.devicephone.BackgroundMode

/**
 * Defaults describe the splash before a session is known: fully opaque, with no frame yet.
 */
internal data class LaunchSplashState(
    val mode: BackgroundMode = BackgroundMode.WAITING_FOR_SESSION,
    val isFinished: Boolean = false,
    val isVideoFadingOut: Boolean = false,
    val opacity: Float = 1f,
    val videoPositionMillis: Long = 0L,
    val hasVideoFrame: Boolean = false,
    val hasStaticFrame: Boolean = false,
    val isStaticFallback: Boolean = false,
    val retainedVideoFrame: Bitmap? = null,
)
