package app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.auth.data.AuthRepository
import app.resources.ResourceIds
import app.share.result.AppError
import app.share.result.Result2
import auth.ui.AuthMethod
import dialog.ToastController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The signed-out flow's actions as plain functions over the caller's states, for the callbacks
// that capture those states (NavigateBackRef, SignInWithRef, SignInCoroutine).

/**
 * Pops while more than one route remains and otherwise hands back to [onBack], so the stack is
 * never emptied.
 */
internal fun navigateBack(backStack: SnapshotStateList<Route>, onBack: () -> Unit) {
    if (backStack.size > 1) {
        backStack.removeAt(backStack.lastIndex)
        return
    }
    onBack()
}

internal fun setLoading(loadingState: MutableState<Boolean>, loading: Boolean) {
    loadingState.value = loading
}

/**
 * A deactivated account is kept in [errorState] (it opens the reactivation prompt); any other
 * failure is shown as a toast titled with [successRes].
 */
internal fun handleAuthResult(
    toastController: ToastController,
    context: Context,
    errorState: MutableState<AppError?>,
    error: AppError,
    successRes: Int,
) {
    if (error is AppError.AccountDeactivated) {
        errorState.value = error
        return
    }
    showAuthFailure(toastController, context, successRes, error)
}

/**
 * OTP opens its screen; Google and Apple sign in at once. Clicks are ignored while a sign-in is
 * running, so only one request is in flight. Both flags are cleared however the request ends.
 */
internal fun signInWith(
    backStack: SnapshotStateList<Route>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    progressState: MutableState<Boolean>,
    authRepository: AuthRepository,
    toastController: ToastController,
    context: Context,
    method: AuthMethod,
) {
    if (loadingState.value || progressState.value) return
    when (method) {
        AuthMethod.Otp -> backStack.add(Route.OtpLogin.INSTANCE)
        AuthMethod.Google, AuthMethod.Apple -> {
            setLoading(loadingState, true)
            setLoading(progressState, true)
            scope.launch {
                try {
                    val result = if (method == AuthMethod.Google) {
                        authRepository.signInWithGoogle()
                    } else {
                        authRepository.signInWithApple()
                    }
                    if (result is Result2.Failure) {
                        showAuthFailure(
                            toastController,
                            context,
                            if (method == AuthMethod.Google) ResourceIds.googleSignInFailed else ResourceIds.appleSignInFailed,
                            result.error,
                        )
                    }
                } finally {
                    setLoading(progressState, false)
                    setLoading(loadingState, false)
                }
            }
        }
    }
}
