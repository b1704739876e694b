package app.profile2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.design.AppIcon
import app.design.IconType

internal class SongHeartIcon(private val liked: Boolean) {
    @Composable
    fun render() {
        // Liked hearts use the accent tint and are passed active, unliked ones the dark tint.
        AppIcon(
            type = IconType.Heart,
            size = 25.dp,
            tint = if (liked) Color(0xFFFF5A6E) else Color(0xFF111114),
            active = liked,
        )
    }
}
