/*
 * Holds prebuilt composable lambdas for secondary screens: two LazyItemScope item bodies (a padded
 * loading card and an empty-playlist view) and fixed-size icon slots. Each is a stored property,
 * so every use shares the same lambda instance. All icons are tinted white except remix and
 * reference, which use Color(0xFF111114).
 */
package app.profile2

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.design.AppCardLoadingState
import app.design.AppIcon
import app.design.IconType

internal object SecondaryScreenComposables {
    /**
     * Pads the loading card 60dp above and 40dp below inside its lazy-list item.
     */
    val paddedSpacerLambda: @Composable LazyItemScope.() -> Unit = {
        AppCardLoadingState(
            Modifier
                .fillMaxWidth()
                .padding(top = 60.dp, bottom = 40.dp),
        )
    }

    val lazyItemLambda: @Composable LazyItemScope.() -> Unit = { PlaylistEmpty() }

    val backIconLambda: @Composable () -> Unit = { AppIcon(IconType.Back, 26.dp, tint = Color.White) }

    val playIconLambda: @Composable () -> Unit = { AppIcon(IconType.Play, 18.dp, tint = Color.White) }

    val shuffleIconSmallLambda: @Composable () -> Unit = { AppIcon(IconType.Shuffle, 19.dp, tint = Color.White) }

    val shuffleIconLambda: @Composable () -> Unit = { AppIcon(IconType.Shuffle, 21.dp, tint = Color.White) }

    val remixIconLambda: @Composable () -> Unit = { AppIcon(IconType.Remix, 25.dp, tint = Color(0xFF111114)) }

    val referenceIconLambda: @Composable () -> Unit = { AppIcon(IconType.Reference, 25.dp, tint = Color(0xFF111114)) }

    val backIconWideLambda: @Composable () -> Unit = { AppIcon(IconType.Back, 26.dp, tint = Color.White) }

    private val shuffleIconAltLambda: @Composable () -> Unit = { AppIcon(IconType.Shuffle, 21.dp, tint = Color.White) }
}
