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
import membership.showEmptyState

internal object ProfileScreenLambdas {
    /**
     * UI tests can find this spacer by its test tag, so renaming the tag breaks those lookups.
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
     * Only reserves backdropSize of height, with no tag or interaction handling.
     */
    val stickyHeaderLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(backdropSize)
        )
    }

    /**
     * Sets the image to 62.dp, the same size as captionLambda.
     */
    val noteLambda: @Composable () -> Unit = {
        showEmptyState(
            text = stringResource(ResourceIds.profileNoteText),
            imageDrawable = DrawableIds.profileNoteImage,
            imageSize = 62.dp
        )
    }

    /**
     * Leaves imageSize at showEmptyState's default, like dividerLambda.
     */
    val infoTextLambda: @Composable () -> Unit = {
        showEmptyState(
            text = stringResource(ResourceIds.profileInfoText),
            imageDrawable = DrawableIds.profileInfoImage
        )
    }

    val captionLambda: @Composable () -> Unit = {
        showEmptyState(
            text = stringResource(ResourceIds.profileCaptionText),
            imageDrawable = DrawableIds.profileCaptionImage,
            imageSize = 62.dp
        )
    }

    val dividerLambda: @Composable () -> Unit = {
        showEmptyState(
            text = stringResource(ResourceIds.profileDividerText),
            imageDrawable = DrawableIds.profileDividerImage
        )
    }
}
