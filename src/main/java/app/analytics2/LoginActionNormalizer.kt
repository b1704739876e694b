/*
 * Trims and lower-cases a login action, then throws IllegalArgumentException unless the result is
 * in the fixed set.
 */
package app.analytics2

object LoginActionNormalizer {
    private val allowedActions = setOf(
        "skip",
        "continue_click",
        "agreement_click",
        "agreement_popup_click",
        "agreement_popup_cancel",
        "sms_verify",
        // Confirming reactivation logs in (OtpLoginScreen).
        "login",
    )

    fun normalizeAction(action: String): String {
        // Mixed case and padding still pass: "Continue_Click " returns "continue_click".
        val normalized = action.trim().lowercase()
        require(normalized in allowedActions) { "Unsupported login_action action: $action" }
        return normalized
    }
}
