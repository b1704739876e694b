package app.analytics2

/**
 * Level of a [DiagnosticLogEntry], mapped one to one onto the app logger's levels.
 */
enum class LogLevel2 {
    Debug,
    Info,
    Warn,
    Error,
}
