/*
 * Supplies the profile screen's list content as ready-made composable lambdas. Two full-width
 * spacers reserve vertical room, one for a header and one for a sticky header. Four empty-state
 * blocks differ only in their text, drawable and icon size. The spacer lambdas need a
 * LazyItemScope receiver. The empty-state lambdas take none and can be called from any composable.
 */
package app.profile2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.DrawableIds
import app.resources.ResourceIds
import dialog.markInteractive as applyInteraction
import dialog.keyedInteraction
import app.profile.ui.ProfileEmptyState

internal object ProfileScreenLambdas {
    /**
     * Its height follows avatarSize, and the test tag lets UI tests locate it. keyedInteraction
     * with the "profile_header" key is applied before applyInteraction, and the modifiers run in
     * the order written.
     */
    val headerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(avatarSize)
                .testTag("mine_profile_header")
                .keyedInteraction("profile_header")
                .applyInteraction()
        )
    }

    /**
     * Carries no test tag or interaction, so it only takes up backdropSize of height across the
     * full width.
     */
    val stickyHeaderLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(backdropSize)
        )
    }

    /**
     * Sets the icon to 62.dp, the same size as captionLambda.
     */
    val noteLambda: @Composable () -> Unit = {
        ProfileEmptyState(
            title = stringResource(ResourceIds.profileNoteText),
            iconRes = DrawableIds.profileNoteImage,
            iconSize = 62.dp
        )
    }

    /**
     * Leaves iconSize at ProfileEmptyState's default, like dividerLambda.
     */
    val infoTextLambda: @Composable () -> Unit = {
        ProfileEmptyState(
            title = stringResource(ResourceIds.profileInfoText),
            iconRes = DrawableIds.profileInfoImage
        )
    }

    /**
     * Uses the same title, drawable and 62.dp icon pattern as noteLambda, with its own caption
     * resources.
     */
    val captionLambda: @Composable () -> Unit = {
        ProfileEmptyState(
            title = stringResource(ResourceIds.profileCaptionText),
            iconRes = DrawableIds.profileCaptionImage,
            iconSize = 62.dp
        )
    }

    /**
     * Built the same way as infoTextLambda, but with the divider text and drawable.
     */
    val dividerLambda: @Composable () -> Unit = {
        ProfileEmptyState(
            title = stringResource(ResourceIds.profileDividerText),
            iconRes = DrawableIds.profileDividerImage
        )
    }
}
