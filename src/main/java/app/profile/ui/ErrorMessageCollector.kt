package app.profile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.profile.ProfileBatchFeedback
import app.resources.ResourceIds
import dialog.ToastController
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMessageCollector(
    private val context: Context,
    private val downloadOpen: MutableState<Boolean>,
    private val sheetOpen: MutableState<Boolean>,
    private val savedMessage: ToastController?,
) : FlowCollector<ProfileBatchFeedback> {
    /**
     * The FlowCollector entry point routes every emitted value through collect.
     */
    override suspend fun emit(value: ProfileBatchFeedback) { collect(value) }
    suspend fun collect(feedback: ProfileBatchFeedback) {
        // A selection-limit notice keeps both sheets open. Any other feedback closes them and
        // waits briefly before the toast appears.
        if (feedback.code != "selection_limit") {
            downloadOpen.value = false
            sheetOpen.value = false
            app.util.DelayHelper.waitBriefly()
        }
        val message = savedMessage
        // With no ToastController, the feedback is dropped after the sheets close.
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
