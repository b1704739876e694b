/*
 * A draft is dirty only if unsuppressed, non-blank when trimmed, and unequal to original; preview
 * keeps 20 characters.
 */
package app.profile

internal object TextDrafts {
    fun normalize(value: String): String = value.trim()

    fun isDirty(original: String, draft: String, suppressed: Boolean): Boolean =
        !suppressed && normalize(draft).isNotEmpty() && normalize(draft) != original

    fun preview(value: String): String = value.take(20)
}
