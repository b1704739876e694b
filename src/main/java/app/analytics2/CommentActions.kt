/*
 * Trims and lowercases a comment action and throws IllegalArgumentException unless the result is
 * one of the fixed allowed actions.
 */
package app.analytics2

object CommentActions {
    private val allowed = setOf(
        "input_focus",
        "submit",
        "reply",
        "like",
        "dislike",
        "expand",
        "delete",
    )

    fun normalize(action: String): String {
        val normalized = action.trim().lowercase()
        require(normalized in allowed) { "Unsupported comment_action action: $action" }
        return normalized
    }
}
