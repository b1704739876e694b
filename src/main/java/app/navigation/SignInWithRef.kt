/*
 * Callable that starts signInWith for a chosen AuthMethod. The navigation stack, scope, both state
 * flags, repository, toast controller and context it needs are captured in its fields at
 * construction.
 */
package app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import auth.ui.AuthMethod
import dialog.ToastController as HHToastController
import app.auth.data.AuthRepository
import kotlinx.coroutines.CoroutineScope

private class SignInWithRef(
    private val backStack: SnapshotStateList<Route>,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val progressState: MutableState<Boolean>,
    private val authRepository: AuthRepository,
    private val toastController: HHToastController,
    private val context: Context,
) : (AuthMethod) -> Unit {
    /**
     * Each call hands over the given method plus the stored fields, and returns whatever
     * signInWith returns.
     */
    override fun invoke(method: AuthMethod) = signInWith(
        backStack = backStack,
        scope = scope,
        loadingState = loadingState,
        progressState = progressState,
        authRepository = authRepository,
        toastController = toastController,
        context = context,
        method = method,
    )
}
