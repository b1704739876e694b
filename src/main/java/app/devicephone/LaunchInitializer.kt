package app.devicephone

import android.content.Context

/**
 * Attaches the application context, not the caller's context, so the holder never keeps an
 * Activity alive.
 */
public fun initializeLaunch(context: Context) {
    AppContextHolder.attach(context.applicationContext)
}
