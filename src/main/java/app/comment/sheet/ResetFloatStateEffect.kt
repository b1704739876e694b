/*
 * Sets progress back to 0 when reset is true, and skips the write when it is already 0.
 */
package app.comment.sheet

import androidx.compose.runtime.MutableFloatState

internal class ResetFloatStateEffect(
    private val reset: Boolean,
    private val progress: MutableFloatState
) {
    suspend operator fun invoke() {
        if (reset && progress.floatValue != 0.0f) {
            progress.floatValue = 0.0f
        }
    }
}
