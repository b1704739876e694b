/*
 * Restricts popup_name values to seven accepted names, and validate throws
 * IllegalArgumentException on any value that is not an exact, case-sensitive match.
 */
package app.analytics2

object PopupNames {
    private val VALID_POPUP_NAMES = setOf(
        "login_notice",
        "login",
        "discard_changes",
        "lyrics_remove",
        "publish_confirm",
        "cancel_subscription",
        "photo_permission"
    )

    fun validate(value: String) {
        require(value in VALID_POPUP_NAMES) { "Unsupported popup_name: $value" }
    }
}
