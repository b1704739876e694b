package ui

import android.content.pm.ActivityInfo

/** Screens at least this wide (smallest width, dp) count as large and may rotate. */
private const val LARGE_SCREEN_MIN_WIDTH_DP = 600

/**
 * The orientation the main activity requests. The launch splash stays portrait. Once it is
 * finished, phones stay portrait and large screens follow the sensor; [freeformMaxWidthDp], the
 * shorter side of the largest window the device allows, lets a large display count as large even
 * while the current window is small.
 */
fun computeOrientation(
    smallestScreenWidthDp: Int,
    isFinished: Boolean,
    freeformMaxWidthDp: Int?,
): Int {
    if (!isFinished) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    val largeScreen = smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP ||
        (freeformMaxWidthDp != null && freeformMaxWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP)
    return if (largeScreen) {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
