package app.playback2

import java.text.Normalizer

/**
 * Normalizes text to Unicode NFC form.
 */
fun normalize2(text: String): String {
    // Composed form makes canonically equivalent strings equal, e.g. "e" plus a combining acute
    // becomes "é".
    return Normalizer.normalize(text, Normalizer.Form.NFC)
}
