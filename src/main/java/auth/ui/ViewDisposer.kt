package auth.ui

import androidx.compose.runtime.DisposableEffectResult
import app.auth2.AuthViewModel

/**
 * Single-responsibility: DisposableEffect handler that closes the ViewModel.
 */
class ViewDisposer(
    private val viewModel: AuthViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, closing the ViewModel.
     */
    override fun dispose() {
        viewModel.close()
    }
}
