/*
 * Holds three prebuilt composable lambdas for lazy-list item slots: a spacer, a loading
 * placeholder card and an empty-state message. Each is a val on a singleton object, so every
 * caller that reads one gets the same lambda instance.
 */
package app.community.comments

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppCardLoadingState
import app.resources.ResourceIds

internal object ComposableSingletons {
    /**
     * The gap is 16dp minus listItemSpacing, so changing listItemSpacing changes this spacer's height
     * too.
     */
    val composableSpacer: @Composable (LazyItemScope.() -> Unit) =
        { Spacer(modifier = Modifier.height(16.dp - listItemSpacing)) }

    /**
     * Draws a full-width loading card with a fixed 180dp height, whatever the height of the
     * content it stands in for.
     */
    val composablePlaceholder: @Composable (LazyItemScope.() -> Unit) =
        { AppCardLoadingState(modifier = Modifier.fillMaxWidth().height(180.dp)) }

    /**
     * Shows a centered 14sp message in dimWhiteColor with 48dp of padding above and below. The
     * text is looked up by stringResource each time it composes, so it follows the current locale.
     */
    val composableEmptyState: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                text = stringResource(ResourceIds.emptyStateMessage),
                color = dimWhiteColor,
                textAlign = TextAlign.Center,
                fontSize = 14.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
            )
        }
}
