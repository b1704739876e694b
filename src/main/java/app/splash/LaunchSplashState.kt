package app.splash

import android.graphics.Bitmap
import app.devicephone.BackgroundMode

/**
 * Defaults describe the splash before a session is known: fully opaque, with no frame yet.
 */
data class LaunchSplashState(
    val mode: BackgroundMode = BackgroundMode.WAITING_FOR_SESSION,
    val isFinished: Boolean = false,
    val isVideoFadingOut: Boolean = false,
    val opacity: Float = 1f,
    val videoPositionMillis: Long = 0L,
    val hasVideoFrame: Boolean = false,
    val hasStaticFrame: Boolean = false,
    val isStaticFallback: Boolean = false,
    val retainedVideoFrame: Bitmap? = null,
) {
    /** Still waiting for the session to decide between the video and the static image. */
    val isWaiting: Boolean
        get() = !isFinished && mode == BackgroundMode.WAITING_FOR_SESSION

    /** The mode is known but neither a video frame nor the static frame is shown yet. */
    val isLoading: Boolean
        get() = !isFinished && mode != BackgroundMode.WAITING_FOR_SESSION &&
            !hasVideoFrame && !hasStaticFrame && !isVideoFadingOut

    /** The video or the static frame is on screen, or the video is fading out. */
    val isAnimating: Boolean
        get() = !isFinished && (hasVideoFrame || hasStaticFrame || isVideoFadingOut)

    /** Finished, but still visible (the retained last frame) over the app. */
    val showsOverlay: Boolean
        get() = isFinished && opacity > 0f
}
