package app.design

import androidx.compose.ui.graphics.Color

/**
 * Decodes a hex color string, with or without a leading '#'.
 *
 * 8-char hex decodes as #RRGGBBAA; any other length is treated as opaque RGB.
 */
public fun parseHexColor(value: String): Color {
    val hex = value.removePrefix("#")
    // Non-hex input throws NumberFormatException. Eight hex digits fit in a Long, so masking never
    // sees overflow.
    val raw = hex.toLong(16)
    // For example, "#FF000080" gives red 1.0, green 0, blue 0 and alpha 128/255, about 0.5.
    return if (hex.length == 8) {
        Color(
            red = (raw shr 24 and 0xff) / 255f,
            green = (raw shr 16 and 0xff) / 255f,
            blue = (raw shr 8 and 0xff) / 255f,
            alpha = (raw and 0xff) / 255f,
        )
    } else {
        Color(
            red = (raw shr 16 and 0xff) / 255f,
            green = (raw shr 8 and 0xff) / 255f,
            blue = (raw and 0xff) / 255f,
        )
    }
}
