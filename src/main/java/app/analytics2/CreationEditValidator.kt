/*
 * Trims and lowercases an edit type and returns it, throwing IllegalArgumentException unless it is
 * in allowedEditTypes.
 */
package app.analytics2

object CreationEditValidator {
    private val allowedEditTypes = setOf("pause_3s", "blur", "paste", "clear", "submit")

    fun validateEditType(editType: String): String {
        val normalized = editType.trim().lowercase()
        require(normalized in allowedEditTypes) { "Unsupported creation_input_commit edit_type: $editType" }
        return normalized
    }
}
