/*
 * Renders a block-user button with a hint line beneath it, driven by the state flow of the view
 * model passed in. It collects that state and renders nothing when blocking is unavailable.
 * Otherwise it enables the button's click, and shows its text at full opacity, only while the
 * state reports it can be submitted. The click goes straight to the caller's callback, which owns
 * the actual submit-and-block work.
 */
package app.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import community.SelectionStore as CommunityReportViewModel
import app.design.AppShapes
import app.resources.ResourceIds

@Composable
fun LocalUserBlockAction(
    viewModel: CommunityReportViewModel,
    onSubmitAndBlock: () -> Unit,
    textColor: Color,
    backgroundColor: Color = Color(0xFF222222),
) {
    // Collecting as state recomposes this action whenever uiState emits a new value.
    val state by viewModel.uiState.collectAsState()
    // Returning early emits no layout, so no padding or empty gap is left behind.
    if (!state.isUserBlockingAvailable) return

    // testTagsAsResourceId exposes the testTag below as a resource id to UI automation outside
    // Compose tests.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { testTagsAsResourceId = true }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clicks are ignored while not submittable, and the label dims to 40% alpha to show it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clip(AppShapes.defaultShape)
                .background(backgroundColor)
                .clickable(enabled = state.isSubmittable, onClick = onSubmitAndBlock)
                .testTag("community_block_user"),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(ResourceIds.blockUser),
                color = Color(0xFFFE6849).copy(alpha = if (state.isSubmittable) 1f else 0.4f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
        // The hint stays visible whenever blocking is available, whether or not the button is
        // submittable.
        Text(
            text = stringResource(ResourceIds.blockUserHint),
            color = textColor,
            fontSize = 12.sp,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}
