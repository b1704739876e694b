package app.profile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppTheme2
import app.download.SongDownloadController
import app.profile.ProfileBatch
import app.resources.ResourceIds

/**
 * The batch management screen of the Mine page: the batch's songs in a three-column grid where
 * songs are selected (the top bar's action enters or leaves selection), and a button that runs the
 * batch's mutation (unpublish for a batch of the Published tab, otherwise delete) on the
 * selection. Scrolling near the end loads the next page; back and the top bar close the screen.
 */
@Composable
internal fun ProfileBatchManagementScreen(
    batch: ProfileBatch,
    downloadController: SongDownloadController,
    onRunMutation: () -> Unit,
    onClose: () -> Unit,
) {
    val uiState = batch.state.collectAsState()
    val gridState = rememberLazyGridState()
    BackHandler(onBack = onClose)
    // Asks for the next page once the last visible cell is within three of the end.
    LaunchedEffect(batch, gridState) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                val state = uiState.value
                if (last != null && last >= state.songs.size - 3 && state.nextCursor != null && !state.isLoading) {
                    batch.loadMore()
                }
            }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.screenBackground())
            .testTag("profile_batch_management_screen"),
    ) {
        Box(contentAlignment = Alignment.CenterEnd) {
            SettingsSubPageTopBar(
                title = stringResource(if (batch.offline) ResourceIds.mine_tab_published else ResourceIds.my_works),
                backTestTag = "profile_batch_close",
                onBack = onClose,
            )
            Text(
                text = stringResource(if (uiState.value.isSelecting) ResourceIds.cancel else ResourceIds.mine_batch_select),
                color = AppColors.topBarContent(),
                fontSize = 15.sp,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .testTag("profile_batch_select")
                    .clickable { batch.setSelectionMode(!uiState.value.isSelecting) },
            )
        }
        val songs = uiState.value.songs
        val cell = GridSongItem(songs, batch, uiState)
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = gridState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(count = songs.size, key = { index -> songs[index].songId }) { index ->
                with(cell) { invoke(index) }
            }
        }
        val state = uiState.value
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Button(
                onClick = onRunMutation,
                enabled = state.isSelecting && !state.isBusy && state.selectedSongIds.isNotEmpty(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme2.primary),
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("profile_batch_mutation"),
            ) {
                Text(
                    text = stringResource(if (batch.offline) ResourceIds.unpublish else ResourceIds.delete),
                    fontSize = 15.sp,
                )
            }
        }
    }
}
