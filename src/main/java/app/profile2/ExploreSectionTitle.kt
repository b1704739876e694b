/*
 * Draws one Explore section heading as a single row: the title text, an optional trailing arrow,
 * and an optional tap target that covers the whole row.
 */
package app.profile2

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppResponsiveLayout
import app.resources.DrawableIds

/**
 * The title above one Explore section. topSpacing (in dp) separates it from the sections above;
 * the title keeps the layout's horizontal padding. With showArrow the title ends in an arrow, and
 * onClick makes the whole row clickable.
 */
@Composable
internal fun showOperationsBanner(
    title: String,
    layout: AppResponsiveLayout,
    topSpacing: Int,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    showArrow: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Modifier order matters: the top spacing comes before clickable, so that gap is outside the
    // touch area, while the horizontal and content padding come after it and so stay inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topSpacing.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = layout.horizontalPadding)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is always white at 18sp semibold, whatever the layout.
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The arrow depends only on showArrow, so an arrow without onClick is drawn but the row
        // does not respond to taps.
        if (showArrow) {
            // Decorative: a null contentDescription leaves accessibility to read only the title.
            Image(
                painter = painterResource(DrawableIds.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp).size(16.dp),
            )
        }
    }
}
