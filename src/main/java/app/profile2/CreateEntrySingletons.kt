/*
 * Draws the Create entry backdrop inside a BoxWithConstraints. The backdrop's design sizes are
 * scaled by the ratio of the available width to a 375dp design width. Drawing order matters: the
 * image is placed first, and the Column is drawn over it. The Column's gradient fades from
 * transparent tint to black to solid tint across the image's scaled height, and a weighted box
 * continues the tint below.
 */
package app.profile2

import app.resources.DrawableIds
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.design.AppTheme2

/**
 * 创建入口页面的背景：按可用宽度缩放的顶部图片，下接渐变与纯色填充。
 */
object CreateEntrySingletons {

    /**
     * widthScale is a plain Float, because Dp divided by Dp gives a ratio. For example, at a
     * maxWidth of 412dp the ratio is about 1.099. The image then measures about 412 by 505.5dp,
     * and the gradient box is the same 505.5dp tall.
     */
    private val createEntryContent: @Composable (BoxWithConstraintsScope.() -> Unit) = {

        val widthScale = maxWidth / getScreenWidthSmall()

        Image(

            painter = painterResource(DrawableIds.createEntryBackdrop),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (getCollapsedOffset() * widthScale).dp)
                .width((getExpandedHeight() * widthScale).dp)
                .height((getDialogHeight() * widthScale).dp),

            contentDescription = null,
            contentScale = ContentScale.Crop,
            alignment = Alignment.BottomCenter,
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The colour stops are fractions of this box's height. Above roughly 1% the gradient
            // holds the transparent tint, and below roughly 61% it holds the solid tint. That
            // solid tint matches the box underneath, so no seam shows where they meet.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(getScreenWidthLarge() * widthScale)
                    .background(
                        Brush.verticalGradient(

                            0.010813f to getTintColor().copy(alpha = 0.0f),

                            0.30894f to Color.Black,
                            0.61209f to getTintColor(),

                        )
                    )
            )

            // Column measures this weighted box after the gradient box, so it takes whatever
            // height is left and the tint reaches the bottom edge.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1.0f).background(getTintColor())

            )
        }
    }

    /**
     * Returns the same stored lambda on every call. The lambda reads maxWidth from the
     * BoxWithConstraintsScope it is invoked in.
     */
    fun getCreateEntryContent(): @Composable (BoxWithConstraintsScope.() -> Unit) = createEntryContent

    // The backdrop is laid out for a 375dp wide screen and scaled by the width actually available:
    // the image is 375 by 460 design dp from the top edge, and the gradient spans its height.
    private fun getScreenWidthSmall(): Dp = 375.dp

    /**
     * This value is multiplied by widthScale like the sizes are, so any nonzero value would scale
     * as well. At 0, the image sits flush with the top.
     */
    private fun getCollapsedOffset(): Float = 0f

    private fun getExpandedHeight(): Float = 375f

    private fun getDialogHeight(): Float = 460f

    private fun getScreenWidthLarge(): Dp = 460.dp

    /** The Create page's background, which the gradient ends in and the fill below continues. */
    private fun getTintColor(): Color = AppTheme2.background

}
