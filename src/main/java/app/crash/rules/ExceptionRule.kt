package app.crash.rules

/**
 * A known-crash rule: [matches] decides whether a throwable is the crash the rule names.
 */
interface ExceptionRule {
    val ruleName: String

    fun matches(throwable: Throwable?): Boolean
}
