/*
 * Ties Compose screens to page tracking in both AES and PageTracker, reporting page view and exit
 * events through TelemetryHub. TrackAemPage enters its page when its effect starts and leaves it
 * on dispose. TrackAemOverlayPage exits whatever page PageTracker holds as current, enters the
 * overlay, and on dispose re-enters the previous page with its saved context. Both first call
 * clearAutoPV and clearAutoLeave on the hosting Activity. mapPageName turns screen names into
 * snake_case analytics names.
 */
package app.analytics

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.alibaba.aes.AES

import app.analytics2.AnalyticsEvents
import app.analytics2.PageTelemetryContext
import app.analytics2.TelemetryHub

object AemPageTracking {

    @Composable
    fun TrackAemPage(
        pageName: String,
        extra: String? = null,
        tab: String? = null,
        context: PageTelemetryContext? = null
    ) {
        val currentContext = LocalContext.current
        val activity = currentContext.findActivity()
        // The holder is written on every recomposition, so the dispose block reads the latest
        // extra rather than the value captured when the effect started. Changing extra does not
        // restart the effect.
        val currentExtra = remember(pageName) { mutableStateOf(extra) }
        currentExtra.value = extra

        // A change of pageName, activity or context disposes the old run before the new one
        // starts, so the old page's exit is reported before the new page's view.
        DisposableEffect(pageName, activity, context) {
            activity?.disableActivityAutoPageTracking()
            switchPage(pageName)
            val entryContext = PageTracker.enterPage(pageName, tab, context)
            TelemetryHub.track(AnalyticsEvents.pageView(entryContext))
            onDispose {
                leavePage(pageName)
                // No pageExit is sent when exitPage returns null. A null extra is reported as
                // editStatus "0".
                PageTracker.exitPage(pageName)?.let { exit ->
                    TelemetryHub.track(
                        AnalyticsEvents.pageExit(
                            page = exit.context,
                            stayDurationMs = exit.visibleDurationMs,
                            editStatus = currentExtra.value ?: "0"
                        )
                    )
                }
            }
        }
    }

    // Leaves the current page while the overlay is shown and re-enters it when the overlay goes away.
    @Composable
    fun TrackAemOverlayPage(pageName: String, tab: String? = null) {
        val currentContext = LocalContext.current
        val activity = currentContext.findActivity()

        DisposableEffect(pageName, activity) {
            activity?.disableActivityAutoPageTracking()
            // Captured before the previous page is exited, so it can be re-entered with the same
            // context when the overlay is disposed.
            val previousContext = PageTracker.currentContext
            val previousPageName = PageTracker.currentPageName
            if (previousPageName != null) {
                leavePage(previousPageName)
                // The underlying page's exit goes through restorePageState, which sends no
                // editStatus.
                PageTracker.exitPage(previousPageName)?.let(::restorePageState)
            }
            switchPage(pageName)
            val overlayContext = PageTracker.enterPage(pageName, tab)
            TelemetryHub.track(AnalyticsEvents.pageView(overlayContext))
            onDispose {
                leavePage(pageName)
                PageTracker.exitPage(pageName)?.let(::restorePageState)
                // Runs only after the overlay's own leave and exit, so the previous page's view
                // follows the overlay's exit event.
                if (previousPageName != null) {
                    switchPage(previousPageName)
                    PageTracker.enterPage(previousPageName, context = previousContext).let {
                        TelemetryHub.track(AnalyticsEvents.pageView(it))
                    }
                }
            }
        }
    }


    /**
     * Failures are only logged, and tracking continues with the AES page calls.
     */
    private fun Activity.disableActivityAutoPageTracking() {
        try {
            AES.clearAutoPV(this)
            AES.clearAutoLeave(this)
        } catch (t: Throwable) {
            Log.w("AemPageTracking", "disableActivityAutoPageTracking failed", t)
        }
    }

    private fun Context.findActivity(): Activity? {
        var currentContext: Context? = this
        // Unwraps ContextWrapper layers until it finds an Activity. It returns null once the chain
        // reaches a context that is not a wrapper.
        while (currentContext is ContextWrapper) {
            if (currentContext is Activity) return currentContext
            currentContext = currentContext.baseContext
        }
        return null
    }

    private fun leavePage(pageName: String) {
        try {
            // Sends a leave only when AES still has this page as current, so a page that AES has
            // already switched away from gets no leave.
            if (AES.getCurrentPageName() == pageName) {
                AES.sendLeave()
                Log.d("AemPageTracking", "page leave: $pageName")
            }
        } catch (t: Throwable) {
            Log.w("AemPageTracking", "page leave failed: $pageName", t)
        }
    }

    fun mapPageName(aemPageName: String): String {
        // Listed screens get fixed names. Any other name gets an underscore between a lowercase
        // letter or digit and the capital after it, then is lowercased: "UserSettings" becomes
        // "user_settings", "Profile2Edit" becomes "profile2_edit", and "URLPage" becomes "urlpage"
        // because no lowercase letter precedes a capital.
        return when (aemPageName) {
            "Home" -> "feeds_recommend"
            "HomeExplore" -> "explore"
            "Create" -> "create_song"
            "CreateLyrics" -> "create_lyrics"
            "CreateResults" -> "create_inspiration"
            "CreationResult" -> "creation_result"
            "Messages" -> "message_center"
            "Mine" -> "profile_self"
            "Playlist" -> "collection_detail"
            "NowPlaying" -> "player"
            "LyricsDetail" -> "lyrics_detail"
            "Subscriptions" -> "subscription_hub"
            "Login", "OtpLogin" -> "login"
            "LoginVerify" -> "login_verify"
            "EditProfile" -> "profile_edit"
            "ActivityLanding" -> "activity_landing"
            else -> aemPageName
                .replace("([a-z0-9])([A-Z])".toRegex(), "$1_$2")
                .lowercase()
        }
    }


    private fun switchPage(pageName: String) {
        try {
            AES.switchPage(pageName)
            Log.d("AemPageTracking", "page enter: $pageName")
        } catch (t: Throwable) {
            Log.w("AemPageTracking", "page enter failed: $pageName", t)
        }
    }

    private fun restorePageState(pageState: PageTracker.Exit) {
        // Reports the exit without an editStatus argument, unlike the exit sent by TrackAemPage.
        TelemetryHub.track(AnalyticsEvents.pageExit(pageState.context, pageState.visibleDurationMs))
    }
}
