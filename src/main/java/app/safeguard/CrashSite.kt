package app.safeguard

/** Where the safeguard caught an exception. */
enum class CrashSite {
    LIFECYCLE,
    HANDLER,
    LOOPER,
}
