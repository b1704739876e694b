/*
 * Renders a bottom sheet where the user picks comment report reasons, types an optional one-line
 * detail and submits, with the state held in a SelectionStore. CommunityCommentReportSheet
 * collects the store's uiState, keeps only the local flag for whether the detail field is being
 * edited, and passes plain values and callbacks to CommunityCommentReportContent. Row taps, typing
 * and submit go back to the store as SelectionIntent values. The store's eventFlow drives
 * dismissal, toasts and the auth-expired callback. The reason list below fixes both the row order
 * and which selected codes can be sent.
 */
package app.comments

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.HHBottomSheet
import app.design.AppShapes
import app.errors.resolveMessage
import app.resources.DrawableIds
import app.resources.ResourceIds
import community.ReportReason as ReportReason2
import community.ReportSelection
import community.SelectionEffect
import community.SelectionIntent
import community.SelectionStore
import dialog.DeveloperInteractionModifiers
import kotlinx.coroutines.yield

/**
 * Shared palette for the sheet; the placeholder and disabled colors are also passed to
 * LocalUserBlockAction so that block is drawn in the same tones.
 */
private val CommentReportBackdropColor = Color(0xFF121212)
private val CommentReportPrimaryTextColor = Color(0xFFE8E8E8)
private val CommentReportSecondaryTextColor = Color(0xFFACACAC)
private val CommentReportPlaceholderColor = Color(0xFF303030)
private val CommentReportAccentColor = Color(0xFFFE6849)
private val CommentReportDisabledColor = Color(0xFF1D1D1D)


/**
 * Order here is the on-screen row order, and only these entries get a label; any selected code
 * outside this list is dropped from the entries sent on submit.
 */
private val commentReportReasons = listOf(
    ReportReason2.INAPPROPRIATE_OR_ADULT,
    ReportReason2.SPAM,
    ReportReason2.INTELLECTUAL_PROPERTY,
    ReportReason2.SELF_PROMOTION
)

/**
 * Maps a reason to its label resource; both composables below use it, one through stringResource
 * and one through Context.getString, so both resolve the same ids.
 */
private fun reportReasonStringId(reason: ReportReason2): Int {
    return when (reason) {
        ReportReason2.INAPPROPRIATE_OR_ADULT -> ResourceIds.reportReasonInappropriate
        ReportReason2.SPAM -> ResourceIds.reportReasonSpam
        ReportReason2.INTELLECTUAL_PROPERTY -> ResourceIds.reportReasonIntellectualProperty
        ReportReason2.SELF_PROMOTION -> ResourceIds.reportReasonSelfPromotion
        else -> ResourceIds.reportReasonOther
    }
}

/**
 * Stateless layout for the sheet body; everything it shows comes in as parameters and every change
 * is reported through a callback, so the caller owns both the store state and the editing flag.
 */
@Composable
private fun CommunityCommentReportContent(
    content: @Composable () -> Unit,
    selectedCodes: List<String>,
    detail: String,
    isSubmitting: Boolean,
    canSubmit: Boolean,
    isDetailEditing: Boolean,
    onDetailEditingChange: (Boolean) -> Unit,
    onReasonSelected: (String) -> Unit,
    onDetailChanged: (String) -> Unit,
    onClose: () -> Unit,
    onSubmit: () -> Unit
) {
    // Keyed by enum name, which is also the code passed to onReasonSelected and looked up in
    // selectedCodes.
    val labels = commentReportReasons.associate { reason ->
        reason.name to stringResource(reportReasonStringId(reason))
    }
    val detailFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Used by the keyboard Done action: drops edit mode, clears focus and hides the keyboard, so
    // the field turns back into the read-only Text.
    val dismissDetailFocus = {
        onDetailEditingChange(false)
        focusManager.clearFocus()
        keyboardController?.hide()
    }
    val enableDetailInput = {
        onDetailEditingChange(true)
    }
    // Just forwards the code; whether a tap adds or removes it is decided by the store, not here.
    val toggleReason = { code: String ->
        onReasonSelected(code)
    }

    // Keyed on the flag, so it reruns each time editing turns on. LaunchedEffect runs after
    // composition, so the BasicTextField, which only exists while editing, already carries
    // detailFocusRequester when requestFocus is called.
    LaunchedEffect(isDetailEditing) {
        if (isDetailEditing) {
            detailFocusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // Scrolls vertically and applies imePadding so the submit button and detail field can stay
    // reachable above the keyboard.
    Column(
        modifier = DeveloperInteractionModifiers.pageInteraction(
            Modifier
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .testTag("community_comment_report_sheet")
        ).padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .height(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same size as the close button, so the weighted title is centred across the full row.
            Spacer(Modifier.size(24.dp))
            Text(
                modifier = Modifier.weight(1f),
                text = stringResource(ResourceIds.commentReportTitle),
                color = CommentReportPrimaryTextColor,
                fontSize = 16.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                letterSpacing = 0.32.sp
            )
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clickable(onClick = onClose)
                    .testTag("community_comment_report_close"),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(id = DrawableIds.icClose),
                    contentDescription = stringResource(ResourceIds.commentReportClose),
                    tint = Color(0xFF7D7D7D),
                    modifier = Modifier.size(24.dp)
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Each row reads its checked state from selectedCodes; with codes ["SPAM"] only the SPAM
        // row shows the accent check circle and reports selected = true to accessibility.
        commentReportReasons.forEach { reason ->
            val code = reason.name
            val checked = code in selectedCodes
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !isSubmitting) { toggleReason(code) }
                    .testTag("community_report_reason_$code")
                    .semantics { selected = checked }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to the raw code if a label is missing from the map.
                Text(
                    modifier = Modifier.weight(1f),
                    text = labels[code] ?: code,
                    color = CommentReportSecondaryTextColor,
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    letterSpacing = 0.28.sp
                )
                Box(
                    modifier = Modifier.size(18.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (checked) {
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(CommentReportAccentColor),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = painterResource(id = DrawableIds.icCheck),
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(12.dp)
                            )
                        }
                    } else {
                        Icon(
                            painter = painterResource(id = DrawableIds.icUnchecked),
                            contentDescription = null,
                            tint = Color.Unspecified,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }

        // Tapping anywhere in the "other" block turns on edit mode; it is disabled while a submit
        // is in progress, like the reason rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("community_comment_report_other")
                .clickable(enabled = !isSubmitting, onClick = enableDetailInput)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(ResourceIds.reportReasonOther),
                color = CommentReportSecondaryTextColor,
                fontSize = 14.sp,
                lineHeight = 18.sp,
                letterSpacing = 0.28.sp
            )
            Spacer(Modifier.height(6.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Two views of the same detail text: an editable field while editing, otherwise a
                // clickable single-line Text. Both carry the tag community_report_detail, so tests
                // find the field in either mode.
                if (isDetailEditing) {
                    // Single line with ImeAction.Done, so Done dismisses editing instead of
                    // inserting a newline; input is also disabled while submitting.
                    BasicTextField(
                        value = detail,
                        onValueChange = onDetailChanged,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(detailFocusRequester)
                            .testTag("community_report_detail"),
                        enabled = !isSubmitting,
                        singleLine = true,
                        textStyle = TextStyle(
                            color = CommentReportPrimaryTextColor,
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            letterSpacing = 0.28.sp
                        ),
                        cursorBrush = SolidColor(CommentReportAccentColor),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { dismissDetailFocus() }),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // Placeholder is drawn beneath the inner field only while the text
                                // is empty, so it disappears on the first typed character.
                                if (detail.isEmpty()) {
                                    Text(
                                        text = stringResource(ResourceIds.commentReportDetailPlaceholder),
                                        color = CommentReportPlaceholderColor,
                                        fontSize = 14.sp,
                                        lineHeight = 18.sp,
                                        letterSpacing = 0.28.sp
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )
                } else {
                    // Shows the entered detail, or the placeholder text in the placeholder color
                    // when the detail is empty.
                    Text(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("community_report_detail")
                            .clickable(enabled = !isSubmitting, onClick = enableDetailInput),
                        text = detail.ifEmpty { stringResource(ResourceIds.commentReportDetailPlaceholder) },
                        color = if (detail.isEmpty()) CommentReportPlaceholderColor else CommentReportPrimaryTextColor,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        letterSpacing = 0.28.sp,
                        maxLines = 1
                    )
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(CommentReportPlaceholderColor)
            )
        }

        Spacer(Modifier.height(16.dp))
        // Submit background and text color follow canSubmit only, but the click also needs
        // !isSubmitting, so during a submit the button keeps its enabled look while ignoring taps.
        val submitText = stringResource(ResourceIds.commentReportSubmit)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(45.dp)
                .clip(AppShapes.defaultShape)
                .background(if (canSubmit) CommentReportAccentColor else CommentReportDisabledColor)
                .clickable(enabled = canSubmit && !isSubmitting, onClick = onSubmit)
                .testTag("community_report_submit"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = submitText,
                color = if (canSubmit) Color.White else CommentReportPlaceholderColor,
                fontSize = 16.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }

        // Caller-supplied slot placed under the submit button; the sheet uses it for the
        // block-user action.
        content()

        // navigationBarsPadding plus 12.dp keeps the last element clear of the system navigation
        // bar.
        Spacer(
            Modifier
                .navigationBarsPadding()
                .height(12.dp)
        )
    }
}

/**
 * Wires a SelectionStore to the sheet UI: maps state to parameters, turns taps into intents, and
 * reacts to one-off effects. onDismiss closes the sheet, toast shows a message,
 * onAuthenticationExpired handles Unauthorized.
 */
@Composable
fun CommunityCommentReportSheet(
    viewModel: SelectionStore,
    onDismiss: () -> Unit,
    onAuthenticationExpired: () -> Unit,
    toast: (String) -> Unit
) {
    // Recomposes whenever the store publishes new state.
    val uiState by viewModel.uiState.collectAsState()
    val currentAppContext = LocalContext.current
    val succeededMessage = stringResource(ResourceIds.commentReportSucceededMessage)
    // Edit mode of the detail field is local UI state, not part of the store; it is reset to false
    // on Done or back.
    var isDetailEditing by remember { mutableStateOf(false) }
    // Labels here come from Context.getString, not stringResource, so the event handler and
    // callbacks can use them outside composition.
    val reasonLabels = commentReportReasons.associate { reason ->
        reason.name to currentAppContext.getString(reportReasonStringId(reason))
    }
    // Codes without a known label are left out
    val selectedEntries = uiState.selectedCodes.mapNotNull { code ->
        reasonLabels[code]?.let { label -> ReportSelection(code, label) }
    }
    // Keyed on the store, so collection starts once per store instance and stops when the sheet
    // leaves composition or the store changes.
    LaunchedEffect(viewModel) {
        viewModel.eventFlow.collect { event ->
            when (event) {
                is SelectionEffect.ReportSubmitted -> {
                    // Dismiss first, then yield so other coroutines on the same dispatcher can run
                    // before the toast is shown.
                    onDismiss()
                    yield()
                    toast(currentAppContext.getString(ResourceIds.commentReportSubmittedMessage))
                }

                is SelectionEffect.UserBlocked -> {
                    // Unlike ReportSubmitted there is no yield here; the toast text was resolved
                    // through stringResource during composition.
                    onDismiss()
                    toast(succeededMessage)
                }

                is SelectionEffect.Unauthorized -> onAuthenticationExpired()
                is SelectionEffect.ShowError -> toast(currentAppContext.resolveMessage(event.error))
            }
        }
    }
    // Back press, scrim tap or swipe-down all go through onDismiss; skipPartiallyExpanded opens
    // the sheet fully at once.
    HHBottomSheet(
        onDismiss,
        skipPartiallyExpanded = true,
        containerColor = CommentReportBackdropColor,
        scrimColor = Color.Black.copy(alpha = 0.55f),
        cornerRadius = 16,
        showDragHandle = false,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "community_report_backdrop"
    ) { _ ->
        BackHandler(enabled = isDetailEditing) { isDetailEditing = false }
        // Submit and the block action both send selectedEntries, computed in this composition from
        // the current selected codes, so they match what the rows show.
        CommunityCommentReportContent(
            content = {
                LocalUserBlockAction(
                    viewModel,
                    { viewModel.updateSelections(selectedEntries) },
                    CommentReportPlaceholderColor,
                    CommentReportDisabledColor
                )
            },
            selectedCodes = uiState.selectedCodes,
            detail = uiState.detail,
            isSubmitting = uiState.isSubmitting,
            canSubmit = uiState.isSubmittable,
            isDetailEditing = isDetailEditing,
            onDetailEditingChange = { value ->
                isDetailEditing = value
            },
            onReasonSelected = { code ->
                viewModel.dispatch(SelectionIntent.Toggle(code))
            },
            onDetailChanged = { text ->
                viewModel.dispatch(SelectionIntent.Search(text))
            },
            onClose = onDismiss,
            onSubmit = {
                viewModel.dispatch(SelectionIntent.Submit(selectedEntries))
            }
        )
    }
}
