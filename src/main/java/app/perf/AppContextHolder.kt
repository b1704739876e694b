/*
 * Keeps one Application reference, volatile so each thread reads the latest value set.
 */
package app.perf

import android.app.Application

object AppContextHolder {
    @Volatile
    private var application: Application? = null

    fun setApplication(application: Application) {
        this.application = application
    }

    fun getApplication(): Application? = application
}
