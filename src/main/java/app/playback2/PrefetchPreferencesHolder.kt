/*
 * Keeps a volatile reference to the ResumePreferences set at runtime and reads the prefetch
 * preference through it, falling back to Auto while none is set.
 */
package app.playback2

import kotlin.jvm.Volatile

/**
 * Holder for prefetch preferences.
 */
object PrefetchPreferencesHolder {
    @Volatile
    private var current: ResumePreferences? = null

    fun getPreferences(): ResumePreferences? = current

    fun setPreferences(preferences: ResumePreferences) {
        current = preferences
    }

    fun getPrefetchPreference(): DownloadPreference {
        return current?.getPrefetchPreference() ?: DownloadPreference.Auto
    }
}
