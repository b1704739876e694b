/*
 * Opens a web page in a full-screen Compose activity. The companion launcher checks the URL and
 * packs the page settings into intent extras, and onCreate unpacks them back into a
 * WebPageRequest. The content wraps the page in the authenticated shell, picking guest or
 * signed-in access from the live session state, and layers a push banner and a toast portal over
 * it. Lifecycle callbacks attach and detach the share bridge and offer activity results to it
 * first, while orientation is recomputed from the smallest screen width on create and on every
 * configuration change.
 */
package com.fenridor.music.android.app.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.zIndex
import app.AppServices
import app.devicephone.SessionState
import com.fenridor.music.android.LaunchEntryActivity
import dialog.LocalToastController
import dialog.HHToastPortal as ToastPortal
import dialog.rememberHHToastController as rememberToastController
import app.billing.WindowFlags
import explore.ExploreTag
import app.navigation.AccessLevel
import app.notifications.ForegroundPushBannerHost
import app.resources.HappyShrimpTheme as AppTheme
import ui.computeOrientation
import app.share.api.SocialShareBridge
import app.profile2.AuthenticatedAppShell
import app.update.AppUpdateManager
import app.privacy.WebPageRequest

/**
 * Shows a web page inside the app's Compose shell. The requested orientation
 * follows the device's smallest screen width.
 */
class WebViewActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = WebPageRequest(
            url = intent.getStringExtra(EXTRA_URL).orEmpty().takeIf(WebPageRequest::isValidUrl)
                ?: run {
                    // finish() only schedules the close, so the return is what stops setup from
                    // going on without a valid URL; a missing extra becomes an empty string and
                    // fails the same check that launch applies.
                    finish()
                    return
                },
            title = intent.getStringExtra(EXTRA_TITLE),
            isPullDownBounceEnabled = intent.getBooleanExtra(EXTRA_PULL_DOWN_BOUNCE, true),
            backgroundColor = intent.getIntExtra(EXTRA_BACKGROUND_COLOR, 0),
            showShareButton = intent.getBooleanExtra(EXTRA_SHOW_SHARE_BUTTON, true),
        )
        // Uses the same arguments as onConfigurationChanged, so the orientation rule stays the
        // same when the width changes later.
        requestedOrientation = computeOrientation(resources.configuration.smallestScreenWidthDp, isFinished = true, freeformMaxWidthDp = null)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            AppTheme {
                val services = AppServices.instance
                // Collected as Compose state, so a sign-in or sign-out while the page is open
                // recomposes the shell with the new access level.
                val session by services.authRepository.sessionState.collectAsState()
                // remember keeps one manager across recompositions, and the DisposableEffect below
                // shuts it down when this content leaves composition.
                val updateManager = remember { AppUpdateManager(applicationContext) }
                DisposableEffect(updateManager) {
                    onDispose { updateManager.shutdown() }
                }
                val toastController = rememberToastController()
                CompositionLocalProvider(LocalToastController provides toastController) {
                    Box(
                        modifier = Modifier.semantics {
                            // Exposes Compose test tags as resource IDs for everything inside this
                            // Box.
                            testTagsAsResourceId = true
                        },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Any session state other than Granted gives guest access.
                        AuthenticatedAppShell(
                            appUpdateManager = updateManager,
                            accessLevel = if (session is SessionState.Granted) {
                                AccessLevel.Authenticated
                            } else {
                                AccessLevel.Guest
                            },
                            page = page,
                            onBack = ::finish,
                            onOpenInApp = { routeUrl ->
                                val intent = Intent(
                                    this@WebViewActivity,
                                    LaunchEntryActivity::class.java,
                                ).apply {
                                    // The route URL becomes the intent data, and this page closes
                                    // only if startActivity did not throw, so a failed route
                                    // leaves the user on the page.
                                    data = Uri.parse(routeUrl)
                                    putExtra("com.fenridor.music.extra.IN_APP_ROUTE", true)
                                    // With CLEAR_TOP and SINGLE_TOP, an existing
                                    // LaunchEntryActivity in the task has the activities above it
                                    // cleared and receives the intent itself, instead of a new
                                    // copy being stacked.
                                    addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                                    )
                                }
                                if (runCatching { startActivity(intent) }.isSuccess) finish()
                            },
                        )
                        // zIndex 100 keeps the banner drawn above its siblings in the Box.
                        ForegroundPushBannerHost(
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .zIndex(100f),
                        )
                        // Placed last in the Box, so it draws after the shell.
                        ToastPortal(toastController)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // These run on every resume, not once, so they are reapplied whenever the activity returns
        // to the foreground; the share bridge stays attached until onDestroy.
        WindowFlags.refresh(this)
        ExploreTag.track(this)
        SocialShareBridge.attachActivity(this)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // The bridge returns true when it handled the result; only otherwise does the deprecated
        // default handling run.
        if (!SocialShareBridge.onActivityResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the bridge holds no reference to this activity once
        // it is destroyed.
        SocialShareBridge.detachActivity(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestedOrientation = computeOrientation(newConfig.smallestScreenWidthDp, isFinished = true, freeformMaxWidthDp = null)
    }

    companion object {
        /**
         * Returns false both for a URL that fails validation and for a start that throws, so
         * callers can fall back.
         */
        fun launch(context: Context, page: WebPageRequest): Boolean {
            if (!WebPageRequest.isValidUrl(page.url)) return false
            val intent = Intent(
                context,
                WebViewActivity::class.java,
            ).apply {
                putExtra(EXTRA_URL, page.url)
                putExtra(EXTRA_TITLE, page.title)
                putExtra(EXTRA_SHOW_SHARE_BUTTON, page.showShareButton)
                putExtra(EXTRA_PULL_DOWN_BOUNCE, page.isPullDownBounceEnabled)
                putExtra(EXTRA_BACKGROUND_COLOR, page.backgroundColor)
                if (context !is Activity) {
                    // Starting an activity from a non-Activity context without NEW_TASK throws,
                    // which would make this return false.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            return runCatching { context.startActivity(intent) }.isSuccess
        }

        /**
         * These keys are shared by launch and onCreate, so renaming one changes both the writer
         * and the reader.
         */
        private const val EXTRA_URL = "web.url"
        private const val EXTRA_TITLE = "web.title"
        private const val EXTRA_SHOW_SHARE_BUTTON = "web.show_share_button"
        private const val EXTRA_PULL_DOWN_BOUNCE = "web.pull_down_bounce_enabled"
        private const val EXTRA_BACKGROUND_COLOR = "web.background_color"
    }
}
