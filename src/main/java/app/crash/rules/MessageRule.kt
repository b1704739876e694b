/*
 * Matches when the throwable's own message contains the fragment; null gives false.
 */
package app.crash.rules

class MessageRule(
    override val ruleName: String,
    private val fragment: String,
) : ExceptionRule {
    override fun matches(throwable: Throwable?): Boolean =
        throwable?.message?.contains(fragment) == true
}
