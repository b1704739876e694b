/*
 * Supplies a fixed list of message-fragment rules. Each one matches a throwable whose own message
 * contains its fragment, and causes are not inspected.
 */
package app.crash.rules

object KnownCrashRules {
    fun knownRules(): List<ExceptionRule> = listOf(
        rule(
            ruleName = "android12_splash_client_record",
            fragment = "Activity client record must not be null",
        ),
        rule(
            ruleName = "foreground_service_timeout",
            fragment = "did not then call Service.startForeground",
        ),
    )

    private fun rule(ruleName: String, fragment: String): ExceptionRule =
        MessageRule(ruleName = ruleName, fragment = fragment)
}
