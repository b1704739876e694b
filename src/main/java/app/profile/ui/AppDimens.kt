package app.profile.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizes of the top bar shared by the settings and account screens. */
internal object AppDimens {
    fun topBarHeight(): Dp = 44.dp

    fun topBarPadding(): Dp = 16.dp

    fun startPadding(): Dp = 16.dp

    /** Touch target of the back button at the bar's leading edge. */
    fun backButtonWidth(): Dp = 44.dp
}
