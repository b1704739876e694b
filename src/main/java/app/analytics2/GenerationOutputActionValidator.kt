/*
 * Checks that an output action and its surface are both in fixed sets, throwing
 * IllegalArgumentException at the first mismatch and returning nothing on success.
 */
package app.analytics2

object GenerationOutputActionValidator {
    private val allowedActions = setOf(
        "select_output",
        "play",
        "pause",
        "edit_again",
        "publish",
        "share",
        "download",
        "delete",
        "dislike",
        "unpublish",
        "rename",
        "regenerate",
        "recreate",
    )

    private val allowedSurfaces = setOf(
        "creation_result",
    )

    /**
     * Inputs are compared exactly as given, without trimming or case folding, so "Play" or " play"
     * fails.
     */
    fun validate(action: String, surface: String) {
        require(action in allowedActions) { "Undocumented generation_output_action action: $action" }
        require(surface in allowedSurfaces) { "Undocumented generation_output_action surface: $surface" }
    }
}
