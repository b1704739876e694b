/*
 * Matches a throwable against a replaceable list of substrings, checking each message along the
 * cause chain and then the full stack-trace text. The list starts empty, so nothing matches until
 * setSubstrings is called.
 */
package app.crash.rules

class SubstringRule(
    override val ruleName: String = "remote_whitelist",
) : ExceptionRule {
    // Lock-free snapshot. Update is a single volatile reference write.
    @Volatile private var substrings: List<String> = emptyList()

    override fun matches(throwable: Throwable?): Boolean {
        if (throwable == null) return false
        val rules = substrings
        if (rules.isEmpty()) return false
        var cause: Throwable? = throwable
        var depth = 0
        // The walk stops after 16 causes, so a cause chain that loops back on itself cannot spin
        // forever.
        while (cause != null && depth < MAX_CAUSE_DEPTH) {
            val message = cause.message
            if (message != null) {
                for (substring in rules) {
                    if (message.contains(substring)) return true
                }
            }
            cause = cause.cause
            depth++
        }
        // If rendering the stack trace fails, the result is no match and the failure is not passed
        // on.
        val stack = runCatching { throwable.stackTraceToString() }.getOrNull() ?: return false
        for (substring in rules) {
            if (stack.contains(substring)) return true
        }
        return false
    }

    fun setSubstrings(newSubstrings: List<String>) {
        // Defensive copy to prevent any external mutation.
        substrings = newSubstrings.toList()
    }

    private companion object {
        private const val MAX_CAUSE_DEPTH = 16
    }
}
