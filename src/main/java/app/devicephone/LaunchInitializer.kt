package app.devicephone

import android.app.Application
import android.content.Context
import app.perf.AppContextHolder

/**
 * Attaches the application context, not the caller's context, so the holder never keeps an
 * Activity alive.
 */
public fun initializeLaunch(context: Context) {
    AppContextHolder.setApplication(context.applicationContext as Application)
}
