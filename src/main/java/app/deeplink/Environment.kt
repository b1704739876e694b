package app.deeplink

/** Deployment environment whose web hosts deep links are accepted from. */
enum class Environment {
    PRODUCTION,
    PRE,
}
