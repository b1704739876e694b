/*
 * Replaces the clipboard seen by the content with a wrapper that forwards every call to the real
 * clipboard. It runs a callback whenever a text read returns something.
 */
package app.lyrics.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

// Wraps the clipboard so that every text read from it is reported as a paste.
@Composable
fun ProvidePlatformPasteDetection(onPaste: () -> Unit, content: @Composable () -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    // Keyed on both inputs, so a new onPaste lambda or clipboard gets a fresh wrapper instead of a
    // stale captured one.
    val provider = remember(onPaste, clipboardManager) {
        object : ClipboardManager {
            override fun getText(): AnnotatedString? {
                val clipboardText = clipboardManager.getText()
                // The callback runs before the text is returned, and only when the clipboard
                // actually held text.
                if (clipboardText != null) onPaste()
                return clipboardText
            }

            /**
             * Checking for text does not count as a paste.
             */
            override fun hasText(): Boolean = clipboardManager.hasText()

            override fun setText(annotatedString: AnnotatedString) {
                clipboardManager.setText(annotatedString)
            }
        }
    }
    CompositionLocalProvider(LocalClipboardManager provides provider, content = content)
}
