package app.profile2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.AppServices
import app.navigation.GuestAccessIntent
import app.navigation.Route
import app.navigation.invert
import app.navigation.loggedOutShell

private class NavButtonContent(private val presenter: AuthenticatedPresenter, private val isEnabled: Boolean) {
  private fun onNavigate(presenter: AuthenticatedPresenter) {
    val services = AppServices
    // Sign-out happens only when invert(isSignedIn()) holds.
    if (invert(services.authRepository.isSignedIn())) {
      services.authRepository.signOut()
    }
    // CancelAuthentication is dispatched on every click.
    presenter.dispatch(GuestAccessIntent.CancelAuthentication)
  }

  @Composable
  fun composeContent() {
    val currentPresenter = presenter
    // Keyed on the presenter, so the click handler stays the same between recompositions.
    val onClick = remember(currentPresenter) { { onNavigate(currentPresenter) } }
    val disabled = isEnabled
    loggedOutShell(Route.SignIn, onClick, disabled)
  }
}
