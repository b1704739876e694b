package auth.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

/**
 * Provides empty WindowInsets for the country picker sheet.
 *
 * @see androidx.compose.foundation.layout.WindowInsets
 */
object EmptyInsetsProvider {
    /**
     * Creates empty window insets.
     *
     * @return WindowInsets with all values set to 0
     * @see androidx.compose.foundation.layout.WindowInsets
     */
    @Composable
    fun createInsets(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
