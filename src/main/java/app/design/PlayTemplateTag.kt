/*
 * Renders a rounded, dark tag with a small cover icon and a name, where the active flag controls
 * the outline, tap handling, icon opacity and text colour together.
 */
package app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlayTemplateTag(
    name: String,
    label: String,
    modifier: Modifier = Modifier,
    outlined: Boolean = false,
    active: Boolean = true,
    description: String = name,
    onClick: (() -> Unit)? = null,
) {
    // One shape is shared so the background fill and the optional border follow the same 8dp
    // corners.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .background(Color(0xFF222222), shape)
            .then(
                if (outlined && active) {
                    Modifier.border(1.dp, Color.White, shape)
                } else {
                    Modifier
                },
            )
            .then(
                if (onClick != null && active) {
                    Modifier.noRippleClickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(start = 8.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is passed as the id, and the description, which defaults to name, is passed as
        // the fallback id; inactive tags draw this icon at half opacity.
        CoverLabel(
            id = label,
            namespace = "popular-template",
            fallbackId = description,
            radius = 4.dp,
            showPlaceholder = false,
            modifier = Modifier
                .size(20.dp)
                .alpha(if (active) 1f else 0.5f),
        )
        Text(
            text = name,
            color = Color(if (active) 0xFFE8E8E8 else 0xFF7D7D7D),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
        )
    }
}
