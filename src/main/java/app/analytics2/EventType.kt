package app.analytics2

/**
 * Kind of a [BusinessTelemetryEvent]: a user click, an exposure (something shown) or an event the
 * system raises by itself.
 */
enum class EventType {
    Click,
    Exposure,
    System,
}
