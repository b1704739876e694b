/*
 * Suspend block, run with a coroutine scope, that signs in again using the reactivation token
 * carried by an AccountDeactivated error.
 */
package app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import dialog.ToastController as HHToastController
import app.auth.data.AuthRepository
import app.resources.ResourceIds
import app.share.result.AppError
import app.share.result.Result2
import kotlinx.coroutines.CoroutineScope

private class SignInCoroutine(
    private val authRepository: AuthRepository,
    private val accountDeactivated: AppError.AccountDeactivated,
    private val toastController: HHToastController,
    private val context: Context,
    private val errorState: MutableState<AppError?>,
    private val loadingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = authRepository.loginWithCode(accountDeactivated.reactivateToken)
            // Only a Failure is acted on: its error goes to handleAuthResult with the
            // reactivation-failed string. A success needs nothing more in this block.
            if (result is Result2.Failure) handleAuthResult(
                toastController = toastController,
                context = context,
                errorState = errorState,
                error = result.error,
                successRes = ResourceIds.accountReactivationFailed,
            )
        } finally {
            // Because this is a finally, loading is cleared after success, failure, a thrown
            // exception or cancellation alike.
            setLoading(loadingState, false)
        }
    }
}
