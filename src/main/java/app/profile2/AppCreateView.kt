package app.profile2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.AppServices
import app.design.noRippleClickable
import app.generation.LoadState
import app.generation.StagedModelContext
import app.lyrics.editor.ScrollConfig
import app.resources.AppStrings
import app.resources.DrawableIds
import app.resources.R

/**
 * The Create page: the entry backdrop (CreateEntrySingletons) under the pager of creation-home
 * templates (TemplatePageContent) and a prompt box that starts a blank composer; once a composer
 * is started (the create flow's entry is off) the prompt composer instead. Entering the page
 * fetches the creation home for the account (once a day). The pager keeps clear of the bottom bar
 * and of the minibar overlay.
 */
@Composable
internal fun AppCreateView(
    app: AppShell,
    modifier: Modifier,
    bottomInset: Dp,
    minibarOverlay: Dp,
) {
    val creationHome by AppServices.instance.creationHomeSession.stateFlow.collectAsState()
    val templates = creationHome.songs
    val pagerState = rememberPagerState { templates.size }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    val userId = app.currentUserId()
    LaunchedEffect(userId) { AppServices.instance.creationHomeSession.fetch(userId, throttled = true) }
    if (!app.createFlow.isEnabled()) return CreateComposer(app, modifier.padding(bottom = bottomInset + minibarOverlay))
    Box(modifier = modifier) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            content = CreateEntrySingletons.getCreateEntryContent(),
        )
        if (templates.isNotEmpty()) {
            val pageContent = TemplatePageContent(pagerState, templates, app, selectedIds)
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomInset + minibarOverlay),
            ) { page ->
                with(pageContent) { TemplatePage(page) }
            }
        }
        Text(
            text = stringResource(AppStrings.createPromptHint),
            color = Color.White.copy(alpha = 0.6f),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(start = 24.dp, end = 24.dp, bottom = bottomInset + minibarOverlay + 24.dp)
                .testTag("create_entry_prompt")
                .noRippleClickable { app.draftComposer.startBlankComposer() },
        )
    }
}

/**
 * The prompt composer (CreatePromptEditorContent) with the dice for a suggested prompt, the lyrics
 * editor (LyricsEditorScreen, opened by "lyrics"), an entitled account's model versions, the
 * quoted price and the Create button, which submits through the generation controller. Leaving it
 * returns to the entry when the composer was started from there (ComposerLifecycleEffect).
 */
@Composable
private fun CreateComposer(app: AppShell, modifier: Modifier) {
    val flow = app.createFlow
    val textField = remember { mutableStateOf(TextFieldValue(flow.getPrompt(), TextRange(flow.getPrompt().length))) }
    // A prompt set by the composer itself (a template, a suggestion, undo) reaches the field.
    if (textField.value.text != flow.getPrompt()) textField.value = TextFieldValue(flow.getPrompt(), TextRange(flow.getPrompt().length))
    val pendingDelete = remember { PendingDeleteState() }
    val interceptor = remember {
        PlatformTextInputInterceptor { request, next -> next.startInputMethod(BackspaceInputMethodRequest(request, pendingDelete)) }
    }
    DisposableEffect(Unit) { ComposerLifecycleEffect(0, app) {} }
    // The price follows the draft; Submitter.submit waits for the last of quick changes.
    LaunchedEffect(flow.getPrompt(), flow.getBatchSize(), flow.isInstrumental()) { app.submitter.submit() }
    Column(modifier = modifier.fillMaxSize().padding(top = 48.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            CreatePromptEditorContent(
                focusRequester = remember { FocusRequester() },
                scrollState = rememberScrollState(),
                scrollConfig = ScrollConfig(isScrollable = true, showTop = false, showBottom = false),
                showCover = false,
                viewModel = app,
                showPromptTag = flow.getCurrentTask() != null,
                template = flow.getCurrentTask(),
                anchorHeight = 120.dp,
                draftDirtyState = remember { mutableStateOf(false) },
                textFieldValueState = textField,
                density = LocalDensity.current,
                sizeState = remember { mutableStateOf(IntSize.Zero) },
                cursorRectState = remember { mutableStateOf<Rect?>(null) },
                tagEnabled = flow.getCurrentTask() != null,
                suppressIcon = flow.isLocked(),
                submitEnabledState = remember { mutableStateOf(false) },
                progressState = remember { mutableStateOf(1f) },
                textInputInterceptor = interceptor,
                bringIntoViewRequester = remember { BringIntoViewRequester() },
                onFocusChange = {},
                textLayoutState = remember { mutableStateOf<TextLayoutResult?>(null) },
            ).renderContent()
        }
        // The model versions StagedModelManager loaded; a pick is stored for the account and sent with its generations.
        if (flow.getPanelState() == LoadState.Content) Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            flow.getQueue().forEach { version ->
                val picked = version.versionId == flow.getLabel()
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(end = 16.dp).testTag(if (picked) "model_version_picked" else "model_version").noRippleClickable {
                        flow.setLabel(version.versionId)
                        app.models.saveStaged(app.currentUserId().orEmpty(), StagedModelContext(LoadState.Content, flow.getQueue(), version.versionId))
                    },
                ) {
                    if (picked) Icon(painterResource(DrawableIds.check), contentDescription = null, tint = Color.White)
                    Text(version.displayName ?: version.versionId, color = if (picked) Color.White else Color.White.copy(alpha = 0.6f))
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            // "Roll the dice": a prompt suggestion replaces the draft.
            Icon(
                painter = painterResource(DrawableIds.shuffle),
                contentDescription = stringResource(R.string.idea_info),
                tint = Color.White,
                modifier = Modifier.padding(end = 16.dp).testTag("create_dice").noRippleClickable { app.draftComposer.onRollDice() },
            )
            Text(
                text = stringResource(R.string.lyrics_block_title),
                color = Color.White,
                modifier = Modifier.padding(end = 16.dp).testTag("create_lyrics").noRippleClickable { app.trackStore.beginDraft(flow.getLyrics()) },
            )
            flow.getPendingIndex()?.let { cost ->
                Text(stringResource(R.string.credits_order_title, cost), color = Color.White, modifier = Modifier.weight(1f).testTag("create_price"))
            } ?: Box(Modifier.weight(1f))
            Text(
                text = stringResource(R.string.tab_create),
                color = Color.White,
                modifier = Modifier.testTag("create_submit").noRippleClickable(enabled = !flow.isLocked()) { app.generator.submitNow() },
            )
        }
    }
    // The lyrics editor (custom lyrics, AI lyrics) opens over the composer.
    if (app.lyricsSheet.isSheetVisible) CloseBatchContent(app, remember { mutableStateOf(false) }).Content()
}
