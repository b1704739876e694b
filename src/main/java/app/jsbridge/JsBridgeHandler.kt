/*
 * Pairs a method name with its ComposerHost; construction throws if the name fails
 * JsBridgePatterns.methodName.
 */
package app.jsbridge

data class JsBridgeHandler(
    val methodName: String,
    val method: ComposerHost
) {
    init {
        require(methodName.matches(JsBridgePatterns.methodName)) {
            "Invalid JS bridge method name: $methodName"
        }
    }
}
