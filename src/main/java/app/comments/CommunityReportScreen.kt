/*
 * Renders the full-screen report form for a song or a comment, backed by a selection store that
 * holds uiState and emits one-shot effects on eventFlow. Each composition reads uiState, picks the
 * reason lists for the target kind, builds code-to-label pairs from string resources and turns the
 * selected codes into ReportSelection values. User actions reach the store only as dispatched
 * intents (toggle a reason, edit the detail text, submit) or through updateSelections for the
 * block action, so the screen itself never changes selection state. Effects from the store drive
 * navigation and toasts through the caller's callbacks.
 */
package app.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.R
import app.design.AppIcon
import app.design.AppShapes
import app.design.BrandColors
import app.design.IconType
import app.design.FlowRow as WrappingRow
import app.design.noRippleClickable
import app.errors.resolveMessage
import community.ReportTarget2
import community.SelectionEffect
import community.SelectionStore as CommunityReportViewModel
import community.ReportReason
import community.ReportReasons
import community.ReportSelection
import community.ReportTarget
import community.SelectionIntent
import dialog.markInteractive
import dialog.pageInteraction
import kotlinx.coroutines.yield

/**
 * Dark palette shared by the whole screen. Some colors serve two roles: submitButtonColor is both
 * the chip background and the disabled submit background, and chipUnselectedColor is also the
 * disabled submit label color, so changing one changes both places.
 */
private val screenBackground = Color(0xFF121212)
private val sectionCardColor = Color(0xFF1A1A1A)
private val submitButtonColor = Color(0xFF222222)
private val chipUnselectedColor = Color(0xFF7D7D7D)
private val chipSelectedColor = BrandColors.primary
private val placeholderColor = Color(0xFF434343)
private val sectionTitleColor = Color(0xFFE8E8E8)

/** Wrapping row of selectable report reason chips. */
@Composable
private fun ReasonFlow(
    reasons: List<ReportReason>,
    labels: Map<String, String>,
    selectedCodes: List<String>,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    // Chips wrap onto new lines with 8dp gaps both ways, so any number of reasons fits the card
    // width.
    WrappingRow(
        horizontalSpacing = 8.dp,
        verticalSpacing = 8.dp,
    ) {
        // Chips keep the order of the reasons list; selection state does not reorder them.
        reasons.forEach { reason ->
            val code = reason.name
            // Selection is matched by enum name, so selectedCodes must hold ReportReason.name
            // strings, not labels or ordinals.
            val selected = code in selectedCodes
            // Falls back to the raw code when no label was built for it, so a missing string
            // mapping shows the enum name rather than an empty chip.
            val label = labels[code] ?: code

            // Selected and unselected chips share the same background and differ only in text
            // color; the selected flag is also exposed to accessibility below.
            Text(
                text = label,
                modifier = Modifier
                    .heightIn(min = 37.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(submitButtonColor)
                    .clickable(enabled = enabled) { onToggle(code) }
                    .testTag("community_report_reason_$code")
                    .semantics(mergeDescendants = false) {
                        // Reports the chip as selected to accessibility services, since color
                        // alone would not convey the state.
                        this.selected = selected
                    }
                    .markInteractive()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                fontSize = 14.sp,
                lineHeight = 18.sp,
                color = if (selected) chipSelectedColor else chipUnselectedColor,
            )
        }
    }
}

/**
 * Collects store state and effects and lays out a top bar, a scrolling body of reason cards and a
 * detail field, and a bottom area with the submit button and block action. The body takes all
 * height left between top bar and bottom area, and the bottom area is pushed up by the navigation
 * bar and keyboard insets.
 */
@Composable
fun ReportScreen(
    viewModel: CommunityReportViewModel,
    onDismiss: () -> Unit,
    onSubmitted: () -> Unit = {},
    onAuthenticationExpired: () -> Unit,
    toast: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every new uiState value recomposes the screen, which recomputes labels, selectedReasons and
    // the submit state from it.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Read at composition so the UserBlocked branch can use it inside the effect without a
    // composable call.
    val reportSubmittedMessage = stringResource(R.string.community_report_confirmation)

    // Keyed only on the store instance, so collection starts once and restarts only when a
    // different store is passed in.
    LaunchedEffect(viewModel) {
        viewModel.eventFlow.collect { event ->
            when (event) {
                is SelectionEffect.ReportSubmitted -> {
                    // Close first, then show the feedback toast.
                    onSubmitted()
                    // For a plain report the screen closes before the toast; the next lines yield
                    // once so the dismissal is dispatched before the message is shown.
                    onDismiss()
                    yield()
                    // Uses a different string from reportSubmittedMessage, which only the block
                    // path shows.
                    toast(context.getString(R.string.community_report_submitted))
                }
                is SelectionEffect.UserBlocked -> {
                    // The block path shows its toast first and only then reports success and
                    // closes, the reverse of the plain report order.
                    toast(reportSubmittedMessage)
                    onSubmitted()
                    onDismiss()
                }
                is SelectionEffect.ShowError -> {
                    // Turns the store's error into a displayable string through the app's error
                    // resolver, and stays on the screen.
                    toast(context.resolveMessage(event.error))
                }
                is SelectionEffect.Unauthorized -> {
                    // Leaves handling of an expired session to the caller; the screen neither
                    // closes nor shows a toast here.
                    onAuthenticationExpired()
                }
            }
        }
    }

    val target = uiState.target.kind
    // Anything other than Song is laid out as a comment report: no policy title, no quality
    // section and the comment detail title.
    val isSong = target == ReportTarget2.Song
    // Remembered per target kind, so the lists are picked once and picked again only if the kind
    // changes.
    val reasonCodes = remember(target) {
        when (target) {
            ReportTarget2.Song -> ReportReasons.songPolicyReasons
            ReportTarget2.Comment -> ReportReasons.commentReasons
        }
    }
    // Comments get an empty list, which also hides the whole quality card further down.
    val qualityReasonCodes = remember(target) {
        if (isSong) {
            ReportReasons.songQualityReasons
        } else {
            emptyList()
        }
    }

    // Labels come from both lists, keyed by enum name; a code found in both lists keeps a single
    // entry because later pairs replace earlier ones.
    val labels = (reasonCodes + qualityReasonCodes).associate { code ->
        code.name to stringResource(reasonLabelResId(code))
    }
    // Keeps the store's selection order but drops any code with no label, so a code outside the
    // current target's lists is never sent. Example: selected codes A and B where only A is among
    // this target's reasons give one ReportSelection for A.
    val selectedReasons = uiState.selectedCodes.mapNotNull { code ->
        labels[code]?.let { label -> ReportSelection(code, label) }
    }
    // Null means the first card is drawn without a title, which is the comment case.
    val policyTitle = if (isSong) {
        stringResource(R.string.community_report_policy_section)
    } else {
        null
    }
    // The store decides whether submitting is allowed; the button below also blocks taps while a
    // submit is in flight.
    val canSubmit = uiState.isSubmittable
    val isSubmitting = uiState.isSubmitting

    // Screen root: fills the window, paints the background and carries the page interaction
    // modifier used for the whole report page.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(screenBackground)
            .pageInteraction()
            .testTag("community_report_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar: status-bar inset, 44dp row, back button and centered title.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(screenBackground)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .height(44.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Read here because stringResource is composable and cannot be called inside the
                // semantics block.
                val backDescription = stringResource(R.string.content_description_back)
                // A 30dp-wide, full-height hit area at the start edge, larger than the icon, that
                // closes the screen without a ripple.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .width(30.dp)
                        .testTag("community_report_back")
                        .semantics(mergeDescendants = false) {
                            contentDescription = backDescription
                        }
                        .noRippleClickable(onClick = onDismiss),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    AppIcon(type = IconType.Back, size = 26.dp, tint = Color.White)
                }
                // Centered on the whole bar, not on the space after the back button, so the title
                // stays centered on the screen.
                Text(
                    text = stringResource(R.string.community_report_title),
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 16.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.32.sp,
                    textAlign = TextAlign.Center,
                    color = Color.White,
                )
            }

            // weight(1f) lets this column take the height left after the top bar and bottom area;
            // padding is applied after verticalScroll, so it scrolls with the content instead of
            // framing the viewport.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .testTag("community_report_scroll")
                    .padding(horizontal = 16.dp)
                    .padding(top = 20.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Stacks a 20dp full-width box on top of the first card's top edge; both are
                // aligned TopStart, so the box covers the card's top 20dp.
                Box(contentAlignment = Alignment.TopStart) {
                    SectionCard(title = policyTitle) {
                        // Chips are disabled while a submit runs so the selection cannot change
                        // under the request already sent.
                        ReasonFlow(
                            reasons = reasonCodes,
                            labels = labels,
                            selectedCodes = uiState.selectedCodes,
                            enabled = !uiState.isSubmitting,
                            onToggle = { viewModel.dispatch(SelectionIntent.Toggle(it)) },
                        )
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(20.dp)
                            .testTag("community_report_top")
                            .markInteractive(),
                    )
                }

                // Only songs have quality reasons, so comment reports show just the policy card
                // and the detail card.
                if (qualityReasonCodes.isNotEmpty()) {
                    SectionCard(
                        title = stringResource(R.string.community_report_quality_section),
                    ) {
                        ReasonFlow(
                            reasons = qualityReasonCodes,
                            labels = labels,
                            selectedCodes = uiState.selectedCodes,
                            enabled = !uiState.isSubmitting,
                            onToggle = { viewModel.dispatch(SelectionIntent.Toggle(it)) },
                        )
                    }
                }

                // Title text depends on the target kind; the card itself is the same for songs and
                // comments.
                SectionCard(
                    title = stringResource(
                        if (isSong) R.string.community_report_song_detail_title else R.string.community_report_comment_detail_title
                    ),
                ) {
                    // Controlled field: it shows uiState.detail, and typing only dispatches the
                    // new text as a Search intent, so the text changes on screen only after the
                    // store writes it back into detail.
                    BasicTextField(
                        value = uiState.detail,
                        onValueChange = { viewModel.dispatch(SelectionIntent.Search(it)) },
                        enabled = !uiState.isSubmitting,
                        textStyle = TextStyle(
                            fontSize = 14.sp,
                            lineHeight = 18.sp,
                            color = Color.White,
                        ),
                        cursorBrush = SolidColor(Color.White),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag("community_report_detail")
                            .markInteractive(),
                        decorationBox = { innerTextField ->
                            if (uiState.detail.isEmpty()) {
                                // Hint appears only while the detail text is empty and disappears
                                // on the first typed character.
                                Text(
                                    text = stringResource(R.string.community_report_detail_hint),
                                    fontSize = 14.sp,
                                    lineHeight = 18.sp,
                                    color = placeholderColor,
                                )
                            }
                            innerTextField()
                        },
                    )
                }
            }

            // Bottom area stays outside the scroll column, and its navigation bar and keyboard
            // padding keep the submit button visible above the soft keyboard.
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
            ) {
                // Sends the selectedReasons list built in this composition, with its localized
                // labels, rather than the raw codes.
                SubmitButton(
                    canSubmit = canSubmit,
                    isSubmitting = isSubmitting,
                    onSubmit = { viewModel.dispatch(SelectionIntent.Submit(selectedReasons)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
                // The block action hands the same filtered selections to the store's
                // updateSelections instead of dispatching a Submit intent.
                LocalUserBlockAction(
                    viewModel = viewModel,
                    onSubmitAndBlock = {
                        viewModel.updateSelections(selectedReasons)
                    },
                    textColor = placeholderColor,
                )
            }
        }
    }
}

/**
 * Rounded card with an optional title above its content; the clip comes before the background so
 * the fill follows the 12dp corners.
 */
@Composable
private fun SectionCard(
    title: String?,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(sectionCardColor)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null title draws nothing, so the content starts at the card's top padding.
        title?.let {
            Text(
                text = it,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                color = sectionTitleColor,
            )
        }
        // Content is placed 12dp below the title by the column spacing.
        content()
    }
}

/**
 * Fixed-height submit button whose look follows canSubmit alone, while taps also require that no
 * submit is already in flight.
 */
@Composable
private fun SubmitButton(
    canSubmit: Boolean,
    isSubmitting: Boolean,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While submitting with canSubmit true, the button stays white but ignores taps, so repeated
    // taps cannot send a second request.
    Box(
        modifier = modifier
            .height(45.dp)
            .clip(AppShapes.defaultShape)
            .background(if (canSubmit) Color.White else submitButtonColor)
            .clickable(enabled = canSubmit && !isSubmitting, onClick = onSubmit)
            .testTag("community_report_submit"),
        contentAlignment = Alignment.Center,
    ) {
        // Label turns dark on the white enabled background and grey on the dark disabled one.
        Text(
            text = stringResource(R.string.community_report_submit),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            color = if (canSubmit) Color(0xFF111114) else chipUnselectedColor,
        )
    }
}

/**
 * Maps each reason to its label string; because this is a when expression with no else, adding a
 * value to ReportReason stops compilation until it gets a branch here.
 */
private fun reasonLabelResId(reason: ReportReason): Int = when (reason) {
    ReportReason.SEXUAL_CONTENT -> R.string.report_reason_sexual_content
    ReportReason.VIOLENCE_OR_GORE -> R.string.report_reason_violence_or_gore
    ReportReason.DANGEROUS_ACTS -> R.string.report_reason_dangerous_acts
    ReportReason.HATE_OR_DISCRIMINATION -> R.string.report_reason_hate_or_discrimination
    ReportReason.HARASSMENT_OR_ABUSE -> R.string.report_reason_harassment_or_abuse
    ReportReason.SENSITIVE_POLITICAL -> R.string.report_reason_sensitive_political
    ReportReason.MISLEADING_OR_FALSE -> R.string.report_reason_misleading_or_false
    ReportReason.PRIVACY_VIOLATION -> R.string.report_reason_privacy_violation
    ReportReason.HARMFUL_CONTENT -> R.string.report_reason_harmful_content
    ReportReason.PROMPT_MISINTERPRETATION -> R.string.report_reason_prompt_misinterpretation
    ReportReason.DOES_NOT_MATCH_INPUT -> R.string.report_reason_does_not_match_input
    ReportReason.NOISE_OR_CLIPPING -> R.string.report_reason_noise_or_clipping
    ReportReason.UNNATURAL_VOCALS -> R.string.report_reason_unnatural_vocals
    ReportReason.INCORRECT_OR_MISSING_LYRICS -> R.string.report_reason_incorrect_or_missing_lyrics
    ReportReason.OFF_KEY -> R.string.report_reason_off_key
    ReportReason.CHAOTIC_RHYTHM -> R.string.report_reason_chaotic_rhythm
    ReportReason.INCOHERENT_ACCOMPANIMENT -> R.string.report_reason_incoherent_accompaniment
    ReportReason.ABRUPT_STOP -> R.string.report_reason_abrupt_stop
    ReportReason.SPAM -> R.string.report_reason_spam
    ReportReason.INAPPROPRIATE_OR_ADULT -> R.string.report_reason_inappropriate_or_adult
    ReportReason.SELF_PROMOTION -> R.string.report_reason_self_promotion
    ReportReason.INTELLECTUAL_PROPERTY -> R.string.report_reason_intellectual_property
}
