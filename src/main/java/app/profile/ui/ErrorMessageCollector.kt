/*
 * Turns each batch feedback from a flow into a toast. For any code other than "selection_limit" it
 * first closes the download and sheet states and waits, then shows the batch result text; a
 * selection-limit feedback shows its own text instead. The toast controller is optional: when it
 * is null the sheets still close but nothing is shown.
 */
package app.profile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.profile.ProfileBatchFeedback
import app.resources.ResourceIds
import dialog.ToastController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMessageCollector(
    private val context: Context,
    private val downloadOpen: MutableState<Boolean>,
    private val sheetOpen: MutableState<Boolean>,
    private val savedMessage: ToastController?,
) : FlowCollector<ProfileBatchFeedback> {
    override suspend fun emit(value: ProfileBatchFeedback) { collect(value) }
    suspend fun collect(feedback: ProfileBatchFeedback) {
        // A selection-limit feedback leaves both sheets open and skips the delay, so its toast
        // appears at once.
        if (feedback.code != "selection_limit") {
            downloadOpen.value = false
            sheetOpen.value = false
            delay(SHEET_CLOSE_DELAY_MS)
        }
        val message = savedMessage
        if (message != null) {
            message.show(
                if (feedback.code == "selection_limit") {
                    context.getString(ResourceIds.batch_selection_limit)
                } else {
                    buildFeedbackMessage(context, feedback)
                },
            )
        }
    }
}

/** Lets the closing sheets leave the screen before the toast appears. */
private const val SHEET_CLOSE_DELAY_MS = 300L

/**
 * The toast text for a finished batch: all saved, all failed, or the two counts when both occur.
 * Skipped songs are not counted.
 */
internal fun buildFeedbackMessage(context: Context, feedback: ProfileBatchFeedback): String = when {
    // Checked first, so a batch with zero succeeded and zero failed counts as success.
    feedback.failed == 0 -> context.getString(ResourceIds.batchMutationSucceeded)
    feedback.succeeded == 0 -> context.getString(ResourceIds.batchMutationFailed)
    else -> context.getString(
        ResourceIds.batchMutationPartial,
        feedback.succeeded.toString(),
        feedback.failed.toString(),
    )
}
