/*
 * Defines three tab kinds, each with icon and label resource ids. All of them keep the default 28
 * dp icon and indicator size.
 */
package app.profile2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.resources.DrawableIds

enum class TabItemKind(
    val iconRes: Int,
    val labelRes: Int,
    val iconWidth: Dp = 28.dp,
    val iconHeight: Dp = 28.dp,
    val indicatorWidth: Dp = 28.dp,
    val indicatorHeight: Dp = 28.dp,
) {
    Home(DrawableIds.homeIcon, DrawableIds.homeLabel),
    Create(DrawableIds.createIcon, DrawableIds.createLabel),
    Me(DrawableIds.meIcon, DrawableIds.meLabel),
}
