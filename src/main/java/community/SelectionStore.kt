/*
 * Holds the state of a report form for a song or comment target and submits the report through the
 * community service on a background scope, optionally blocking the user first. Callers drive it
 * through dispatch and updateSelections, read uiState, and collect eventFlow for one-shot
 * outcomes. If a validator is supplied, init keeps isUserBlockingAvailable in step with its
 * versionFlow. close cancels the scope, which ends both that collector and any pending submission.
 */
package community

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.share.result.AppError
import app.share.result.DisplayError
import app.share.result.ErrorCode
import app.share.result.Result2
import app.coroutines.CoroutineDispatchers
import app.coroutines.DefaultDispatchers
import kotlinx.coroutines.SupervisorJob

class SelectionStore(
  target: ReportTarget,
  private val submitter: CommunityService,
  dispatchers: CoroutineDispatchers = DefaultDispatchers,
  private val validator: LocalUserBlocking? = null,
) {
  /**
   * SupervisorJob keeps one failing child from cancelling the scope, so the validator collector
   * and each submission run independently.
   */
  private val scope =
    CoroutineScope(dispatchers.default + SupervisorJob())
  private val state = MutableStateFlow(
    CommunityReportState(
      target = target,
      isUserBlockingAvailable = validator?.canBlock(target) == true,
    ),
  )
  val uiState: StateFlow<CommunityReportState> = state.asStateFlow()
  /**
   * tryEmit never suspends here; once four effects are waiting in the buffer, a fifth pushes out
   * the oldest.
   */
  private val events = MutableSharedFlow<SelectionEffect>(
    extraBufferCapacity = 4,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  val eventFlow: SharedFlow<SelectionEffect> = events.asSharedFlow()

  init {
    if (validator != null) {
      // Re-evaluate whether blocking is possible whenever the validator reports a change.
      scope.launch {
        validator.versionFlow.collect {
          state.update { current ->
            current.copy(isUserBlockingAvailable = validator.canBlock(current.target))
          }
        }
      }
    }
  }

  /**
   * Submit reports without blocking; blocking goes through updateSelections.
   */
  fun dispatch(intent: SelectionIntent) {
    when (intent) {
      is SelectionIntent.Toggle -> toggleSelection(intent.code)
      is SelectionIntent.Search -> setSearchText(intent.text)
      is SelectionIntent.Submit -> submit(intent.selections, alsoBlock = false)
    }
  }

  /**
   * Report-and-block path; it does nothing when no validator was supplied.
   */
  fun updateSelections(localizedSelections: List<ReportSelection>) {
    submit(localizedSelections, alsoBlock = true)
  }

  fun close() {
    scope.cancel()
  }

  private fun submit(selections: List<ReportSelection>, alsoBlock: Boolean) {
    val current = state.value
    if (!current.isSubmittable) return
    // Only submit when the given selections match the currently selected codes.
    if (selections.map { it.code }.toSet() != current.selectedCodes.toSet()) return

    val validator = when {
      alsoBlock ->
        this.validator ?: return
      else -> null
    }

    // Setting this first makes toggle and search edits be ignored until the outcome arrives.
    state.update { it.copy(isSubmitting = true) }

    if (validator != null) {
      // Block the user first; a failure aborts the report.
      val blockResult = validator.blockUser(current.target)
      if (blockResult is Result2.Failure) {
        state.update { it.copy(isSubmitting = false) }
        events.tryEmit(SelectionEffect.ShowError(blockResult.error.toDisplayError()))
        return
      }
    }

    scope.launch {
      val target = current.target
      // Whitespace-only detail such as "  " is sent as null.
      val detail = current.detail.trim().ifEmpty { null }
      val result =
        when (target.kind) {
          ReportTarget2.Song ->
            submitter.reportSong(target.targetId, selections, detail)
          ReportTarget2.Comment ->
            submitter.reportComment(target.targetId, selections, detail)
        }
      // An accepted success yields UserBlocked or ReportSubmitted depending on alsoBlock. A
      // rejected success yields REPORT_NOT_ACCEPTED. An unauthorized failure yields Unauthorized,
      // and any other failure yields ShowError.
      val effect = if (result is Result2.Success) {
        if (result.value.isAccepted) {
          if (alsoBlock) SelectionEffect.UserBlocked else SelectionEffect.ReportSubmitted
        } else {
          SelectionEffect.ShowError(DisplayError(ErrorCode.REPORT_NOT_ACCEPTED))
        }
      } else {
        val failure = result as Result2.Failure
        if (failure.error is AppError.UnauthorizedError) {
          SelectionEffect.Unauthorized
        } else {
          SelectionEffect.ShowError(failure.error.toDisplayError())
        }
      }
      // The flag is cleared before the effect is emitted, so a collector reacting to the effect
      // already sees the form enabled.
      state.update { it.copy(isSubmitting = false) }
      events.tryEmit(effect)
    }
  }

  private fun toggleSelection(code: String) {
    if (!state.value.isSubmitting) {
      state.update {
        it.copy(
          selectedCodes = if (it.selectedCodes.contains(code)) {
            it.selectedCodes - code
          } else {
            it.selectedCodes + code
          },
        )
      }
    }
  }

  private fun setSearchText(text: String) {
    if (!state.value.isSubmitting) {
      // A 250-character input keeps only its first 200 characters.
      state.update { it.copy(detail = text.take(200)) }
    }
  }
}
