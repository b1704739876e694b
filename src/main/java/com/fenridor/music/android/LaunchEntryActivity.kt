/*
 * Forwards each launch to MainContentActivity: it shows a splash screen, logs and records the
 * incoming intent, starts a rebuilt copy of that intent, then finishes itself so only the target
 * activity stays.
 */
package com.fenridor.music.android

import app.analytics.LaunchTracker
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.log.Logger
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class LaunchEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The condition always returns true, so the splash stays until this activity finishes.
        splashScreen.setKeepOnScreenCondition { shouldKeepSplashScreen() }
        Logger.log(tag = "LaunchEntry", message = "stage=forward")
        LaunchTracker.recordIntent(intent)
        try {
            startActivity(buildForwardIntent(this, intent))
        } finally {
            // Runs in finally so this activity closes even if startActivity throws; the exception
            // still propagates.
            finish()
        }
    }

    companion object {
        private fun shouldKeepSplashScreen(): Boolean = true

        fun buildForwardIntent(context: Context, source: Intent): Intent =
            Intent(source).apply {
                // Clearing the selector and fixing class and package make the copy resolve only to
                // MainContentActivity in this app.
                selector = null
                setClass(context, MainContentActivity::class.java)
                `package` = context.packageName
                // Only the URI-grant bits survive from the source flags, so any other source flag
                // is dropped.
                flags = (source.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)) or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            }
    }
}
