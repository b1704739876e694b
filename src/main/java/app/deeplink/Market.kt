package app.deeplink

/** Release market: it picks the deep-link scheme, the web hosts and the login screen. */
enum class Market {
    MAINLAND,
    OVERSEAS,
}
