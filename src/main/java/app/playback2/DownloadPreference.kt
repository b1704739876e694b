package app.playback2

/**
 * The user's prefetch setting. Constant names are stored by ResumePreferences, so renaming one
 * orphans the stored choice.
 */
enum class DownloadPreference {
    Auto,
    Always,
    WifiOnly,
}
