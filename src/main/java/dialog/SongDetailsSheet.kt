/*
 * Renders a bottom sheet with a song's header, a metadata row, the prompt and the lyrics, and lets
 * the user tap the prompt or lyrics to copy it to the clipboard and see a toast. SongDetailsSheet
 * builds the fixed-height frame, header and close button, then passes the clipboard manager and
 * toast controller to SheetBodyContent, which lays out the scrollable body through the private
 * section composables. Copying is only offered when the data carries a "copied" message and the
 * text to copy is not blank. formatDate is a standalone helper that turns epoch milliseconds into
 * a fixed-pattern string.
 */
package dialog

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppIcon
import app.design.HHBottomSheet
import app.design.IconType
import app.design.SongSheetHeader
import app.design.PlayTemplateTag
import app.design.noRippleCombinedClickable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Entry composable for the sheet; both the close icon and the sheet's own dismissal call the same
 * onDismiss, and every inner test tag is derived from interactionPrefix.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun SongDetailsSheet(
    data: SongDetailsSheetData,
    interactionPrefix: String,
    sheetTestTag: String,
    dismissInteractionId: String,
    onDismiss: () -> Unit
) {
    // Despite its name, this holds the clipboard manager, which the copy handlers write to.
    val context = LocalClipboardManager.current
    // The controller may be null, in which case text is still copied but no toast is shown.
    val toastController = LocalToastController.current
    HHBottomSheet(
        onDismiss = onDismiss,
        skipPartiallyExpanded = true,
        showDragHandle = true,
        containerColor = Color(0xFF121212),
        cornerRadius = 16,
        testTag = dismissInteractionId
    ) {
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
        // The content box is fixed at 70% of the screen height, e.g. an 800dp screen gives a 560dp
        // box, so the body scrolls instead of growing the sheet.
        val sheetHeight = screenHeight * 0.7f
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sheetHeight)
                .semantics { testTagsAsResourceId = true }
                .testTag(sheetTestTag)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .padding(top = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The 36dp end padding matches the close button's 12dp inset plus its 24dp size,
                // keeping long titles from running under it.
                SongSheetHeader(
                    title = data.title,
                    artist = data.artist,
                    imageUrl = data.coverUrl,
                    imageKey = data.songId,
                    modifier = Modifier
                        .padding(end = 36.dp)
                        .testTag("${interactionPrefix}_header")
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Overscroll effects are turned off for everything in the scrolling body.
                CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                    SheetBodyContent(
                        data = data,
                        interactionPrefix = interactionPrefix,
                        context = context,
                        toastController = toastController
                    )
                }
            }
            // Declared after the Column so the Box draws it on top of the header, pinned to the
            // top-right corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 12.dp, end = 12.dp)
                    .size(24.dp)
                    .testTag("${interactionPrefix}_close")
                    .clickable(onClick = onDismiss)
            ) {
                AppIcon(
                    type = IconType.Close,
                    size = 24.dp,
                    modifier = Modifier.testTag("${interactionPrefix}_close_visual"),
                    tint = Color(0xFF5A5A5A)
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.SheetBodyContent(
    data: SongDetailsSheetData,
    interactionPrefix: String,
    context: androidx.compose.ui.platform.ClipboardManager,
    toastController: ToastController?
) {
    // weight(1f) gives this column only the height left under the header, which is what lets
    // verticalScroll scroll; the padding comes after verticalScroll, so it pads the scrolled
    // content rather than the viewport.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .testTag("${interactionPrefix}_scroll")
            .verticalScroll(rememberScrollState())
            .padding(top = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(30.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The Box stacks its children, so the spacer below overlays the top 16dp of the
            // metadata row instead of adding space under it.
            Box(contentAlignment = Alignment.TopStart) {
                SongDetailsMetadata(
                    data = data,
                    testTag = interactionPrefix
                )
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(16.dp)
                        .testTag("${interactionPrefix}_top")
                        .markInteractive()
                )
            }

            // This handler only checks the message; SongDetailsPrompt also drops it when the
            // prompt is blank.
            SongDetailsPrompt(
                data = data,
                testTag = interactionPrefix,
                onClick = {
                    val message = data.promptCopiedMessage
                    if (message != null) {
                        context.setText(AnnotatedString(data.prompt))
                        toastController?.show(
                            message = message,
                            durationMs = 3000L,
                            testTag = "${interactionPrefix}_prompt_copied_toast"
                        )
                    }
                }
            )
        }

        // Read into a local so the null check below still holds inside the lambda that uses it.
        val lyricsCopiedMessage = data.lyricsCopiedMessage
        SongDetailsTextSection(
            title = data.lyricsTitle,
            body = data.lyrics,
            testTag = "${interactionPrefix}_lyrics_content",
            onClick = if (lyricsCopiedMessage != null && data.lyrics.isNotBlank()) {
                {
                    context.setText(AnnotatedString(data.lyrics))
                    toastController?.show(
                        message = lyricsCopiedMessage,
                        durationMs = 3000L,
                        testTag = "${interactionPrefix}_lyrics_copied_toast"
                    )
                }
            } else {
                // A null handler leaves the lyrics as plain, non-clickable text.
                null
            }
        )
    }
}

@Composable
private fun SongDetailsMetadata(data: SongDetailsSheetData, testTag: String) {
    // Labels keep the order model, date, AI notice; nulls are dropped and the rest trimmed, then
    // empty ones removed, e.g. " X ", null, "" yields just "X".
    val items = listOfNotNull(data.modelLabel, data.createdAtLabel, data.aiGeneratedLabel)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    Row(
        modifier = Modifier.testTag("${testTag}_metadata"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A thin divider is drawn only before each item after the first, so n items get n - 1
        // dividers and a single item gets none.
        items.forEachIndexed { index, item ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .width(0.5.dp)
                        .height(10.dp)
                        .background(Color(0xFF303030))
                )
            }
            Text(
                text = item,
                color = Color(0xFF7D7D7D),
                fontSize = 14.sp,
                lineHeight = 23.sp,
                letterSpacing = 0.28.sp
            )
        }
    }
}

@Composable
private fun SongDetailsPrompt(data: SongDetailsSheetData, testTag: String, onClick: (() -> Unit)?) {
    Column(
        modifier = Modifier
            .testTag("${testTag}_prompt")
            .markInteractive(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = data.promptTitle,
            color = Color(0xFF7D7D7D),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // A name that is blank after trimming counts as absent, so neither the tag nor its spacer
        // is shown.
        val playTemplateName = data.playTemplateName?.trim()?.takeIf { it.isNotEmpty() }
        if (playTemplateName != null) {
            Spacer(modifier = Modifier.height(12.dp))
            // A missing cover URL is passed as an empty string, and the description falls back to
            // the template name when no business id is set.
            PlayTemplateTag(
                name = playTemplateName,
                label = data.playTemplateCoverUrl.orEmpty(),
                modifier = Modifier.testTag("${testTag}_play_template_tag"),
                description = data.playTemplateBizId ?: playTemplateName
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The click is passed on only when a copied message exists and the prompt has
        // non-whitespace text; otherwise the prompt cannot be tapped.
        SongDetailsText(
            text = data.prompt,
            testTag = "${testTag}_prompt_content",
            onClick = if (data.promptCopiedMessage != null && data.prompt.isNotBlank()) onClick else null
        )
    }
}

@Composable
private fun SongDetailsText(text: String, testTag: String, onClick: (() -> Unit)?) {
    // The long-click handler does nothing, so only a plain tap triggers the copy.
    val clickableModifier = if (onClick != null) {
        Modifier.noRippleCombinedClickable(onClick = onClick, onLongClick = {})
    } else {
        Modifier
    }
    Text(
        text = text,
        modifier = Modifier
            .testTag(testTag)
            .markInteractive()
            .then(clickableModifier),
        color = Color(0xFFE8E8E8),
        fontSize = 16.sp,
        lineHeight = 25.6.sp,
        letterSpacing = 0.32.sp
    )
}

@Composable
private fun SongDetailsTextSection(title: String, body: String, testTag: String, onClick: (() -> Unit)?) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = Color(0xFF7D7D7D),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        SongDetailsText(
            text = body,
            testTag = testTag,
            onClick = onClick
        )
    }
}

/**
 * Returns null for a missing timestamp and for zero or negative values, so a value of 0 never
 * formats as the epoch start.
 */
internal fun formatDate(value: Long?, timeZone: TimeZone = TimeZone.getDefault()): String? {
    if (value == null || value <= 0L) {
        return null
    }
    // Locale.ROOT keeps the digits and separators independent of the device language, and a new
    // formatter is built on each call.
    val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.ROOT)
    // The zone defaults to the device's, while callers can pass a fixed zone to get stable output.
    formatter.timeZone = timeZone
    return formatter.format(Date(value))
}
