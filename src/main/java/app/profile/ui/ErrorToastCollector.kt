/*
 * Collects display errors from a flow and shows each one as a toast, using a fixed message for
 * network errors and a resolved message otherwise. Nothing is shown when no toast controller is
 * given.
 */
package app.profile.ui

import android.content.Context
import app.errors.resolveMessage
import app.resources.AppStrings
import app.share.result.DisplayError
import app.share.result.ErrorCode
import dialog.ToastController
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorToastCollector(
    private val toastController: ToastController?,
    private val context: Context,
) : FlowCollector<DisplayError> {
    override suspend fun emit(value: DisplayError) = showErrorToast(value)

    private suspend fun showErrorToast(error: DisplayError) {
        val text = if (error.key == ErrorCode.NETWORK) context.getString(AppStrings.networkErrorMessage) else context.resolveMessage(error)
        toastController?.show(message = text, testTag = "credits_detail_error_toast")
    }
}
