/*
 * Shows a bottom sheet where the user edits a title, capped at 50 characters, and passes the
 * trimmed text to onConfirm only when it is not blank. When the sheet appears, the text field
 * takes focus and the keyboard opens. The header's confirm label and the keyboard's Send action
 * both call the same submitRename lambda. Each text layout updates lineCount, which sets the
 * field's bottom padding and where the character counter sits. The field's focus state goes to the
 * sheet as imeOverride and is set back to false when the sheet is dismissed.
 */
package app.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.HHBottomSheet
import app.design.noRippleClickable
import app.resources.ResourceIds

/**
 * The sheet background colour and the confirm label's enabled and disabled colours;
 * activeTextColor is also used for the typed text and the cursor.
 */
private val sheetBackgroundColor = Color(0xFF121212)
private val activeTextColor = Color(0xFFE8E8E8)
private val hintTextColor = Color(0xFF7D7D7D)

@Composable
fun RenameSongDialog(
  initialTitle: String,
  onConfirm: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // Keyed on initialTitle, so a new initialTitle restarts the edit. take(50) applies the same cap
  // as onValueChange to the starting value, so a 60-character title starts as its first 50
  // characters.
  var title by remember(initialTitle) { mutableStateOf(initialTitle.take(50)) }
  // Set from onTextLayout after each layout. It starts at 1, so the first frame uses the
  // single-line padding and counter position.
  var lineCount by remember { mutableIntStateOf(1) }
  // Set by the field's onFocusChanged and passed to the sheet as imeOverride.
  var isFieldFocused by remember { mutableStateOf(false) }
  val focusRequester = remember { FocusRequester() }
  val focusManager = LocalFocusManager.current
  val keyboardController = LocalSoftwareKeyboardController.current
  // The trimmed value decides whether submitting is allowed, sets the confirm label's colour and
  // is what onConfirm receives. For example, "  a  " submits "a", while a title of only spaces
  // trims to empty and blocks submission.
  val trimmedTitle = title.trim()
  val isMultiline = lineCount > 1
  // Rebuilt whenever a captured value changes, so it always submits the current trimmed title.
  // Focus is cleared and the keyboard hidden before onConfirm runs. The empty check also guards
  // the Send key, whose action is never disabled.
  val submitRename = remember(trimmedTitle, focusManager, keyboardController, onConfirm) {
    {
      if (trimmedTitle.isNotEmpty()) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        onConfirm(trimmedTitle)
      }
    }
  }

  HHBottomSheet(
    onDismiss = onDismiss,
    skipPartiallyExpanded = true,
    imeOverride = isFieldFocused,
    onDismissAction = { isFieldFocused = false },
    isDismissable = true,
    containerColor = sheetBackgroundColor,
    scrimColor = Color(0xB3020202),
    cornerRadius = 16,
    showDragHandle = false,
    sheetMaxWidth = Dp.Unspecified,
    testTag = "creation_result_rename_backdrop",
  ) {
    // Focus the field and bring up the keyboard once the sheet is shown
    LaunchedEffect(focusRequester) {
      // The key is a remembered FocusRequester that never changes, so this runs only when the
      // sheet content enters composition, not on each recomposition.
      focusRequester.requestFocus()
      keyboardController?.show()
    }

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .testTag("creation_result_rename_sheet")
        .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Top,
    ) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        Text(
          text = stringResource(ResourceIds.renameSheetTitle),
          style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
          fontSize = 14.sp,
          lineHeight = 18.sp,
          letterSpacing = 0.28.sp,
          color = Color(0xFF5A5A5A),
        )
        // Takes up all the free width, which pushes the confirm label to the end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Text(
          text = stringResource(ResourceIds.renameSheetConfirm),
          modifier = Modifier
            .noRippleClickable(enabled = trimmedTitle.isNotEmpty(), onClick = { submitRename() })
            .testTag("creation_result_rename_done"),
          style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
          fontSize = 14.sp,
          lineHeight = 18.sp,
          letterSpacing = 0.28.sp,
          color = if (trimmedTitle.isNotEmpty()) activeTextColor else hintTextColor,
        )
      }

      Spacer(modifier = Modifier.height(16.dp))

      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(8.dp))
          .background(Color(0xFF171717))
          .padding(horizontal = 12.dp, vertical = 13.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        // maxLines = 3 limits the field to three visible lines. lineCount is read from the layout
        // and kept at 1 or more, so an empty field still counts as one line.
        BasicTextField(
          value = title,
          onValueChange = { title = it.take(50) },
          modifier = Modifier
            .fillMaxWidth()
            // Leave room below the text for the counter once the title wraps
            .padding(bottom = (if (isMultiline) 19 else 0).dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isFieldFocused = it.isFocused }
            .testTag("creation_result_rename_field"),
          textStyle = TextStyle(
            color = activeTextColor,
            fontSize = 16.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.32.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
          ),
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
          keyboardActions = KeyboardActions(onSend = { submitRename() }),
          singleLine = false,
          maxLines = 3,
          minLines = 1,
          onTextLayout = { textLayoutResult ->
            lineCount = textLayoutResult.lineCount.coerceAtLeast(1)
          },
          cursorBrush = SolidColor(activeTextColor),
        )

        // Counts the untrimmed title, so spaces count toward the 50. When the text wraps, the
        // counter sits at the bottom end in the 19 dp gap below the text; on one line, it is
        // centred vertically at the end.
        Text(
          text = "${title.length}/50",
          modifier = Modifier.align(
            if (isMultiline) Alignment.BottomEnd else Alignment.CenterEnd,
          ),
          style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
          fontSize = 12.sp,
          lineHeight = 15.sp,
          letterSpacing = 0.24.sp,
          textAlign = TextAlign.End,
          color = Color(0xFF434343),
        )
      }
    }
  }
}
