package app.profile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppTheme2
import app.download.SongDownloadController
import app.download.SongDownloadTarget
import app.download.SongFileSaver
import app.profile.ProfileBatch
import app.profile.WatermarkLabel
import app.resources.ResourceIds
import dialog.LocalToastController

/**
 * The batch management screen of the Mine page: the batch's songs in a three-column grid where
 * songs are selected (the top bar's action enters or leaves selection), a button that downloads the
 * selection (or retries the songs that failed) after the download sheet's watermark choice, and a
 * button that runs the batch's mutation (unpublish for a batch of the Published tab, otherwise
 * delete) on the selection. Scrolling near the end loads the next page; back and the top bar close
 * the screen.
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
    val context = LocalContext.current
    val toast = LocalToastController.current
    val downloadOpen = remember { mutableStateOf(false) }
    BackHandler(onBack = onClose)
    // The selection limit's notice and a download's result; the download sheet is the screen's only
    // sheet, so the screen stays to offer a retry of the songs that failed.
    LaunchedEffect(batch) { batch.eventFlow.collect(ErrorMessageCollector(context, downloadOpen, downloadOpen, toast)) }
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
    if (downloadController.isCompleted) {
        SongDownloadLearnMorePage(onBack = downloadController::clearCompleted)
        return
    }
    val state = uiState.value
    val retry = state.failedDownloadIds.isNotEmpty()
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
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Opens the download sheet; while a download runs it counts the songs done.
            Button(
                onClick = { downloadController.resetWatermarkPreference(); downloadOpen.value = true },
                enabled = state.isSelecting && !state.isBusy && (retry || state.selectedSongIds.isNotEmpty()),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme2.primary),
                modifier = Modifier.weight(1f).height(48.dp).testTag("profile_batch_download"),
            ) {
                Text(
                    text = when {
                        state.isDownloading -> "${stringResource(ResourceIds.downloadingLabel)} ${state.downloadCompleted}/${state.downloadTotal}"
                        retry -> stringResource(ResourceIds.retryLabel)
                        else -> stringResource(ResourceIds.download)
                    },
                    fontSize = 15.sp,
                )
            }
            Button(
                onClick = onRunMutation,
                enabled = state.isSelecting && !state.isBusy && state.selectedSongIds.isNotEmpty(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme2.primary),
                modifier = Modifier.weight(1f).height(48.dp).testTag("profile_batch_mutation"),
            ) {
                Text(
                    text = stringResource(if (batch.offline) ResourceIds.unpublish else ResourceIds.delete),
                    fontSize = 15.sp,
                )
            }
        }
    }
    // The download sheet shows the first song of the download (a stack when there are more) and the
    // controller's watermark choice; its action starts the download and closes it.
    val downloads = state.filterSongs(failedOnly = retry)
    if (downloadOpen.value) downloads.firstOrNull()?.let { song ->
        SongDownloadPanel(
            target = SongDownloadTarget(song.songId, song.title, song.coverUrl, null),
            actionTitle = stringResource(if (retry) ResourceIds.retryLabel else ResourceIds.downloadAction),
            isHighlighted = downloads.size > 1,
            isRunning = state.isDownloading,
            canStart = downloadController.canStartDownload,
            canToggleWatermark = downloadController.supportsWatermark,
            isWatermarkSelected = downloadController.isIncludeWatermark,
            isWatermarkEnabled = downloadController.canToggleWatermark,
            onToggleWatermark = downloadController::toggleWatermark,
            onLearnMore = downloadController::completeDownload,
            onDismiss = { downloadOpen.value = false },
            onDownload = {
                val watermark = WatermarkLabel.build(downloadController.isIncludeWatermark, downloadController.supportsWatermark)
                batch.download(watermark, SongFileSaver(context), retryFailed = retry)
                downloadOpen.value = false
            },
        )
    }
}
