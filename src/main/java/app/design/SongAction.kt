/*
 * Holds one song action's key, label, glyph, optional badge and click handler.
 */
package app.design

data class HHSongAction(
    val key: String,
    val label: String,
    val glyph: IconType,
    val badge: String? = null,
    val onClick: () -> Unit,
)
