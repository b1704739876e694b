/*
 * Renders the logged-out shell for the sign-in route and gives it a click handler. Unless a
 * session is already granted, the handler starts sign-out on the composition's coroutine scope and
 * tells the presenter to cancel authentication. The click lambda is remembered per presenter, so
 * recompositions pass the same instance until the presenter changes.
 */
package app.profile2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.AppServices
import app.devicephone.SessionState
import app.navigation.GuestAccessIntent
import app.navigation.Route
import app.navigation.LoggedOutShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavButtonContent(private val presenter: AuthenticatedPresenter, private val isEnabled: Boolean) {
  private fun onNavigate(presenter: AuthenticatedPresenter, scope: CoroutineScope) {
    val services = AppServices
    // Sign-out happens only when no session is granted.
    // A granted session leaves the pending action to SessionEstablished, which runs it once.
    if (services.authRepository.sessionState.value !is SessionState.Granted) {
      // Sign-out runs asynchronously, and the cancel intent below is dispatched without waiting
      // for it.
      scope.launch { services.authRepository.signOut() }
      presenter.dispatch(GuestAccessIntent.CancelAuthentication)
    }
  }

  @Composable
  fun composeContent() {
    val currentPresenter = presenter
    val scope = rememberCoroutineScope()
    // The captured scope comes from rememberCoroutineScope, so it stays valid across
    // recompositions and is cancelled when this content leaves composition.
    val onClick = remember(currentPresenter) { { onNavigate(currentPresenter, scope) } }
    val disabled = isEnabled
    LoggedOutShell(Route.SignIn.INSTANCE, onClick, disabled)
  }
}
