/*
 * Wraps a Compose text field in a platform text-input interceptor and adds custom touch, key,
 * focus and caret handling around it. The four mutable states passed in are shared across the
 * callbacks: onTextLayout stores the layout that the draw step reads, onValueChange writes the
 * field value that the key handler and the caret read, and the flag draftDirty is set by pressing
 * left at the start of the text. While that flag is set, the custom caret is hidden and backspace
 * clears the draft. A touch-down, a backspace that clears the draft, or a selection moving away
 * from the start resets the flag.
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import app.profile2.CreatePromptStyle.activeTint
import app.profile2.CreatePromptStyle.errorColor
import app.profile2.CreatePromptStyle.horizontalPadding
import app.profile2.CreatePromptStyle.largeSpacing
import app.profile2.CreatePromptStyle.mediumSpacing
import app.profile2.CreatePromptStyle.smallSpacing
import app.profile2.CreatePromptStyle.textStyle
import dialog.DeveloperInteractionModifiers

/**
 * The state holders come in through the constructor, so the caller sees every write made here.
 */
internal class TextInputInterceptContent(
	private val interceptor: PlatformTextInputInterceptor,
	private val focusRequester: FocusRequester,
	private val bringIntoViewRequester: BringIntoViewRequester,
	private val keyHandlingEnabled: Boolean,
	private val backspaceHandlingEnabled: Boolean,
	private val appShell: AppShell,
	private val onFocusChange: (Boolean) -> Unit,
	private val readOnly: Boolean,
	private val progress: State<Float>,
	private val textFieldValue: MutableState<TextFieldValue>,
	private val draftDirty: MutableState<Boolean>,
	private val isFocused: MutableState<Boolean>,
	private val textLayout: MutableState<TextLayoutResult?>,
) {
	@Composable
	fun composeIntercepted() {
		InterceptPlatformTextInput(interceptor) {
			val fieldValue = textFieldValue.value
			val focusModifier = Modifier
				.fillMaxWidth()
				.focusRequester(focusRequester)
				.bringIntoViewRequester(bringIntoViewRequester)
				.pointerInput(Unit) {
					// Any new touch clears the state set by pressing left at the start of the text.
					awaitPointerEventScope {
						// This loop never exits on its own; it ends only when the pointerInput
						// coroutine is cancelled, and the key Unit means recomposition never
						// restarts it.
						while (true) {
							// The Initial pass sees events before the text field does, and nothing
							// is consumed here, so the field still receives the touch.
							val event = awaitPointerEvent(PointerEventPass.Initial)
							if (event.changes.any(PointerInputChange::changedToDown)) {
								draftDirty.value = false
							}
						}
					}
				}
				.onPreviewKeyEvent { event ->
					if (event.type != KeyEventType.KeyDown || !keyHandlingEnabled) return@onPreviewKeyEvent false
					// This reads the state rather than the fieldValue captured at composition, so
					// the check uses the latest selection.
					val selection = textFieldValue.value.selection
					val isAtStart = selection.collapsed && selection.start == 0
					when {
						// Returning true consumes the key, so the field does not delete anything
						// itself. For example, with text "abc" and the caret at 0, backspace
						// clears the draft and leaves the text as it is.
						event.key == Key.Backspace && backspaceHandlingEnabled && (isAtStart || draftDirty.value) -> {
							appShell.draftComposer.clearDraftIfPresent()
							draftDirty.value = false
							true
						}
						// Pressing left at the start is consumed and arms the flag, which hides
						// the caret and lets the next backspace clear the draft.
						event.key == Key.DirectionLeft && isAtStart -> {
							draftDirty.value = true
							true
						}
						else -> false
					}
				}
				.onFocusChanged { focusState ->
					val nowFocused = focusState.isFocused
					// A repeated callback with the same focus value is ignored, so onFocusChange
					// and the pause call run once per change.
					if (nowFocused == isFocused.value) return@onFocusChanged
					isFocused.value = nowFocused
					onFocusChange(nowFocused)
					// Losing focus is always reported to the prompt controller; gaining it is
					// reported only while the track store is not busy.
					if (!nowFocused || !appShell.trackStore.isBusy()) {
						// Gaining focus pauses requests and losing focus resumes them.
						appShell.draftComposer.setRequestsPaused(nowFocused)
					}
				}
				.padding(horizontal = horizontalPadding)
				.drawWithContent {
					drawContent()
					// Until the first layout arrives, only the field's own content is drawn.
					val currentTextLayout = textLayout.value ?: return@drawWithContent
					if (readOnly || draftDirty.value || !isFocused.value) {
						return@drawWithContent
					}
					val selection = textFieldValue.value.selection
					if (!selection.collapsed) {
						return@drawWithContent
					}
					// The caret stays hidden until progress reaches half.
					if (progress.value < 0.5f) {
						return@drawWithContent
					}
					// Custom caret, vertically centred on the line of the cursor.
					val textLength = currentTextLayout.layoutInput.text.length
					// The clamp keeps the offset valid if the selection and the stored layout
					// disagree on text length.
					val cursorOffset = selection.end.coerceIn(0, textLength)
					val cursorRect = currentTextLayout.getCursorRect(cursorOffset)
					val lineIndex = currentTextLayout.getLineForOffset(cursorOffset)
					val lineTop = currentTextLayout.getLineTop(lineIndex)
					val lineBottom = currentTextLayout.getLineBottom(lineIndex)
					val brushHeight = mediumSpacing.toPx()
					val extraOffset = if (textFieldValue.value.text.isEmpty()) 0f else largeSpacing.toPx()
					// For a line from 0 to 40 px and a 16 px brush, the top is 0 + (40 − 0 − 16) /
					// 2 = 12. The largeSpacing offset is added only when the text is not empty.
					val brushTop = lineTop + (lineBottom - lineTop - brushHeight) / 2f + extraOffset
					drawRect(
						color = errorColor,
						topLeft = Offset(
							x = cursorRect.left,
							y = brushTop,
						),
						size = Size(
							width = smallSpacing.toPx(),
							height = brushHeight,
						),
					)
				}
				.testTag("create_prompt_input")
			val developerModeEnabled = appShell.debugMode
			// The field text is passed as a tag only in debug mode; otherwise null is passed.
			val promptFocusTag = if (developerModeEnabled) fieldValue.text else null
			val displayModifier = DeveloperInteractionModifiers.dismissSheet(focusModifier, promptFocusTag)
			BasicTextField(
				value = fieldValue,
				onValueChange = { newValue ->
					if (!newValue.selection.collapsed || newValue.selection.start != 0) {
						// Any selection other than a collapsed caret at 0 disarms the flag, so it
						// survives only while the caret stays at the start.
						draftDirty.value = false
					}
					textFieldValue.value = newValue
					val isComposing = newValue.composition != null
					appShell.draftComposer.onPromptChanged(newValue.text, isComposing)
				},
				modifier = displayModifier,
				textStyle = textStyle.copy(color = activeTint),
				readOnly = readOnly,
				cursorBrush = SolidColor(Color.Transparent),
				keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
				keyboardActions = KeyboardActions(),
				onTextLayout = { layoutResult ->
					textLayout.value = layoutResult
				},
			)
		}
	}
}
