package app.jsbridge

/** Name rules of the JS bridge. */
object JsBridgePatterns {
    /** A native method name: a letter, then letters, digits or underscores, like "openCreate". */
    val methodName: Regex = Regex("[A-Za-z][A-Za-z0-9_]*")
}
