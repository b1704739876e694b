/*
 * A full-screen local photo picker in Compose: it asks for photo-library permission, then shows
 * the device's images in a four-column grid with a drop-down list of albums. PhotoAlbumPicker owns
 * all state in remembered MutableState holders and passes them to the plain functions loadAlbum
 * and selectAlbum, which run MediaStore queries on Dispatchers.IO and write results back. One Job
 * slot, loadJob, holds the query in flight, so each new load cancels the previous one. Permission
 * is gained through an explanatory dialog, then either the system prompt or the app's settings
 * screen, and a lifecycle observer reloads after returning from settings. The page value chooses
 * between PermissionPage and AlbumPage.
 */
package dialog

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.design.AppIcon
import app.design.IconType
import app.design.noRippleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.R

/**
 * Palette for the picker; the internal values are visible to other files in the same module.
 */
private val pageBackgroundColor = Color(0xFF121212)
internal val surfaceColor = Color(0xFF171717)
internal val primaryColor = Color(0xFFE8E8E8)
private val secondaryColor = Color(0xFF5A5A5A)
internal val mutedColor = Color(0xFF7D7D7D)
internal val dividerColor = Color(0xFF1D1D1D)

@Composable
fun PhotoAlbumPicker(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPhotoSelected: (Uri) -> Unit,
    contentBottomInset: Dp = 0.dp,
    modifier: Modifier = Modifier
) {
    // Returning before any remember means that hiding the picker drops every remembered value,
    // including the saveable flags, and runs the onDispose blocks below, so showing it again
    // starts over on the permission page.
    if (!visible) return
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val recentAlbumTitle = stringResource(R.string.local_photo_recent)
    // Starts on the permission page; the LaunchedEffect below switches to the album page at once
    // when permission is already held.
    val page = remember { mutableStateOf(PickerPage.Permission) }
    val albumPhotos = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Until the first query ends, the album list holds only the "recent" entry, whose null id
    // stands for all photos.
    val albums = remember {
        mutableStateOf(
            listOf(
                LocalPhotoAlbumOption(
                    id = null,
                    title = recentAlbumTitle
                )
            )
        )
    }
    // Null means the "recent" view of all photos; loadAlbum and selectAlbum compare against this
    // value to decide whether a finishing job still owns the result.
    val selectedAlbumId = remember { mutableStateOf<String?>(null) }
    val selectedAlbumTitle = remember { mutableStateOf(recentAlbumTitle) }
    // Holds the one query job in flight; loadAlbum and selectAlbum cancel it before starting a new
    // one.
    val loadJob = remember { mutableStateOf<Job?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val showPermissionDialog = remember { mutableStateOf(false) }
    // Saveable so that, after the activity is recreated, the code still knows the system prompt
    // was shown once; requestPermission uses it to choose between the prompt and the settings
    // screen.
    val permissionRequested = rememberSaveable { mutableStateOf(false) }
    // Set when the user is sent to the app settings, so the resume observer reloads only after
    // that trip and not on every resume.
    val pendingPermissionSettingsResume = rememberSaveable { mutableStateOf(false) }

    // The contract's result covers only the single permission requested; hasPhotoPermission also
    // accepts partial access, so a refused request can still count as granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
        val granted = result || hasPhotoPermission(context)
        // systemStatus is "authorized" when the request itself was granted, "limited" when it was
        // refused but hasPhotoPermission still passes, and "denied" otherwise.
        TelemetryHub.track(
            AnalyticsEvents.permissionResult(
                permission = "album",
                action = "request",
                result = if (granted) "success" else "fail",
                systemStatus = if (result) {
                    "authorized"
                } else if (granted) {
                    "limited"
                } else {
                    "denied"
                }
            )
        )
        if (granted) {
            loadAlbum(
                albumTitle = recentAlbumTitle,
                scope = scope,
                selectedAlbumId = selectedAlbumId,
                selectedAlbumTitle = selectedAlbumTitle,
                albums = albums,
                page = page,
                loadJob = loadJob,
                context = context,
                isLoading = isLoading,
                albumPhotos = albumPhotos
            )
        } else {
            // On refusal the picker stays on the permission page so the user can try again.
            page.value = PickerPage.Permission
        }
    }

    // Keyed on Unit, so this check runs once each time the picker enters composition.
    LaunchedEffect(Unit) {
        if (hasPhotoPermission(context)) {
            loadAlbum(
                albumTitle = recentAlbumTitle,
                scope = scope,
                selectedAlbumId = selectedAlbumId,
                selectedAlbumTitle = selectedAlbumTitle,
                albums = albums,
                page = page,
                loadJob = loadJob,
                context = context,
                isLoading = isLoading,
                albumPhotos = albumPhotos
            )
        } else {
            page.value = PickerPage.Permission
        }
    }

    // Reload once the user comes back from the system settings with the permission granted
    DisposableEffect(lifecycleOwner, page.value, pendingPermissionSettingsResume.value) {
        // The observer reads the state values when the event arrives, so it acts on the current
        // page and flag, not on those captured at registration.
        val observer = LifecycleEventObserver { _, event ->
            if (
                event == Lifecycle.Event.ON_RESUME &&
                page.value == PickerPage.Permission &&
                pendingPermissionSettingsResume.value &&
                hasPhotoPermission(context)
            ) {
                // Cleared before loading so that a later resume does not start a second reload.
                pendingPermissionSettingsResume.value = false
                loadAlbum(
                    albumTitle = recentAlbumTitle,
                    scope = scope,
                    selectedAlbumId = selectedAlbumId,
                    selectedAlbumTitle = selectedAlbumTitle,
                    albums = albums,
                    page = page,
                    loadJob = loadJob,
                    context = context,
                    isLoading = isLoading,
                    albumPhotos = albumPhotos
                )
            }
        }
        // The effect is keyed on page and the settings flag; when either changes, the observer is
        // removed and added again. A newly added observer is brought up to the lifecycle's current
        // state, so re-adding it while resumed delivers ON_RESUME and runs the check at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Stops any query still running when the picker leaves composition, so it does not
            // write into state that is gone.
            loadJob.value?.cancel()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .pageInteraction()
            .background(pageBackgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        when (page.value) {
            PickerPage.Permission -> {
                // The request callback only opens the explanatory dialog; the system prompt or the
                // settings screen comes from the dialog's confirm action.
                PermissionPage(
                    contentBottomInset = contentBottomInset,
                    onClose = onDismiss,
                    onRequestPermission = {
                        TelemetryHub.track(AnalyticsEvents.popupShow(popupName = "photo_permission"))
                        showPermissionDialog.value = true
                    }
                )
            }
            PickerPage.Album -> {
                AlbumPage(
                    photos = albumPhotos.value,
                    albums = albums.value,
                    selectedAlbumTitle = selectedAlbumTitle.value,
                    isLoading = isLoading.value,
                    contentBottomInset = contentBottomInset,
                    onClose = onDismiss,
                    onAlbumSelected = { album ->
                        selectAlbum(
                            scope = scope,
                            selectedAlbumId = selectedAlbumId,
                            selectedAlbumTitle = selectedAlbumTitle,
                            loadJob = loadJob,
                            context = context,
                            isLoading = isLoading,
                            albumPhotos = albumPhotos,
                            album = album
                        )
                    },
                    onPhotoSelected = onPhotoSelected
                )
            }
        }
        // Drawn after the page inside the same Box, so the dialog sits above whichever page is
        // shown.
        if (showPermissionDialog.value) {
            HHConfirmDialog(
                title = stringResource(R.string.local_photo_permission_dialog_title),
                confirmText = stringResource(R.string.local_photo_permission_dialog_confirm),
                onConfirm = {
                    TelemetryHub.track(
                        AnalyticsEvents.popupClick(popupName = "photo_permission", clickPosition = "confirm")
                    )
                    showPermissionDialog.value = false
                    requestPermission(
                        context = context,
                        launcher = launcher,
                        permissionRequested = permissionRequested,
                        pendingPermissionSettingsResume = pendingPermissionSettingsResume
                    )
                },
                onDismiss = {
                    TelemetryHub.track(
                        AnalyticsEvents.popupClose(popupName = "photo_permission", closeReason = "system_close")
                    )
                    showPermissionDialog.value = false
                },
                fraction = 0.7f,
                kind = ConsentKind.CompactMessage
            )
        }
    }
}

/**
 * Header row with a close icon and a centred title. Below it, a weighted column takes the
 * remaining height and centres the explanation and the grant button in it.
 */
@Composable
private fun PermissionPage(
    contentBottomInset: Dp,
    onClose: () -> Unit,
    onRequestPermission: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = contentBottomInset)
            .testTag("edit_profile_photo_permission"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            AppIcon(
                type = IconType.Close,
                size = 26.dp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 14.dp)
                    .noRippleClickable(onClick = onClose)
                    .testTag("edit_profile_close"),
                tint = primaryColor
            )
            Text(
                text = stringResource(R.string.local_photo_permission_title),
                modifier = Modifier.align(Alignment.Center),
                color = primaryColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.32.sp
            )
        }

        // weight(1f) makes this column fill the space left under the 44dp header, which centres
        // its content vertically on the page.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(R.string.local_photo_permission_description),
                color = secondaryColor,
                fontSize = 14.sp,
                lineHeight = 22.4.sp,
                letterSpacing = 0.28.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(220.dp)
            )
            Spacer(modifier = Modifier.height(28.dp))
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(primaryColor)
                    .padding(horizontal = 19.dp)
                    .testTag("edit_profile_photo_permission_button")
                    .noRippleClickable(onClick = onRequestPermission),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.local_photo_permission_button),
                    color = Color(0xFF202124),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Header with close icon and album-title toggle, over a grid of photos. A selector list can slide
 * down over the grid, and a spinner shows while isLoading is true. The expanded flag is local to
 * this page and is not kept when the page changes.
 */
@Composable
private fun AlbumPage(
    photos: List<Uri>,
    albums: List<LocalPhotoAlbumOption>,
    selectedAlbumTitle: String,
    isLoading: Boolean,
    contentBottomInset: Dp,
    onClose: () -> Unit,
    onAlbumSelected: (LocalPhotoAlbumOption) -> Unit,
    onPhotoSelected: (Uri) -> Unit
) {
    val albumSelectorExpanded = remember { mutableStateOf(false) }
    // Turns the arrow from 0 to 180 degrees while the selector is open and back when it closes,
    // over 240 ms.
    val arrowRotation by animateFloatAsState(
        targetValue = if (albumSelectorExpanded.value) 180f else 0f,
        animationSpec = tween(durationMillis = 240),
        label = "album-selector-arrow"
    )

    // Back closes the album selector first
    BackHandler(enabled = albumSelectorExpanded.value) {
        // While the selector is closed this handler is disabled, so back presses reach whatever
        // handler is outside the picker.
        albumSelectorExpanded.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = contentBottomInset)
            .testTag("edit_profile_photo_album"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.TopStart
        ) {
            AppIcon(
                type = IconType.Close,
                size = 26.dp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
                    .noRippleClickable(onClick = onClose)
                    .testTag("edit_profile_close"),
                tint = primaryColor
            )

            Box(
                modifier = Modifier
                    .align(Alignment.Center),
                contentAlignment = Alignment.TopStart
            ) {
                // The toggle is given !isLoading, which ties it to the loading state so the list
                // is not opened while a query is running.
                Row(
                    modifier = Modifier
                        .testTag("edit_profile_album_selector")
                        .noRippleClickable(!isLoading) {
                            albumSelectorExpanded.value = !albumSelectorExpanded.value
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = selectedAlbumTitle,
                        color = primaryColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.32.sp,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.widthIn(max = 220.dp)
                    )
                    AppIcon(
                        type = IconType.Down,
                        size = 16.dp,
                        modifier = Modifier.rotate(arrowRotation),
                        tint = if (albumSelectorExpanded.value) primaryColor else secondaryColor
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Keys are the URI strings; each URI is built from a MediaStore _ID, so keys stay
            // distinct within one result list.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("edit_profile_photo_grid")
                    .findItemIndex { key -> photoSlotIndex(photos, key) },
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                itemsIndexed(items = photos, key = { _, uri -> uri.toString() }) { index, uri ->
                    PhotoGridItem(
                        uris = photos,
                        index = index,
                        isBusy = isLoading,
                        onPhotoClick = onPhotoSelected,
                        albumSelectorOpen = albumSelectorExpanded
                    )
                }
            }

            androidx.compose.animation.AnimatedVisibility(
                visible = albumSelectorExpanded.value,
                modifier = Modifier
                    .fillMaxSize()
                    .align(Alignment.TopStart)
                    .zIndex(1f),
                enter = expandVertically(
                    animationSpec = tween(durationMillis = 240),
                    expandFrom = Alignment.Top
                ) + fadeIn(
                    animationSpec = tween(durationMillis = 180)
                ),
                exit = shrinkVertically(
                    animationSpec = tween(durationMillis = 240),
                    shrinkTowards = Alignment.Top
                ) + fadeOut(
                    animationSpec = tween(durationMillis = 180)
                )
            ) {
                AlbumSelectorList(
                    albums = albums,
                    onAlbumSelected = { album ->
                        albumSelectorExpanded.value = false
                        onAlbumSelected(album)
                    }
                )
            }
            if (isLoading) {
                // Centred over the grid while loadAlbum or selectAlbum has a query running for the
                // current selection.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .zIndex(2f),
                    color = primaryColor,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/**
 * Fills the area below the header with the album list and a thin divider at the top. It is drawn
 * over the photo grid, so it takes the page background and pageInteraction.
 */
@Composable
private fun AlbumSelectorList(
    albums: List<LocalPhotoAlbumOption>,
    onAlbumSelected: (LocalPhotoAlbumOption) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackgroundColor)
            .testTag("edit_profile_album_selector_list")
            .pageInteraction(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(dividerColor)
        )
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("edit_profile_album_list")
                .findItemIndex { key -> albumSlotIndex(albums, key) }
        ) {
            // The "recent" entry has a null id, so its key falls back to the literal "recent";
            // every other key is a bucket id.
            itemsIndexed(items = albums, key = { _, album -> album.id ?: "recent" }) { index, album ->
                appendFilterSheetItem(
                    item = album,
                    index = index,
                    onAlbumClick = onAlbumSelected
                )
            }
        }
    }
}

/**
 * Resets the picker to the "recent" view and loads both the album list and all photos. The page
 * switches to the album page at once with a one-entry placeholder list, so the spinner shows while
 * the two queries run one after the other in a new job.
 */
private fun loadAlbum(
    albumTitle: String,
    scope: CoroutineScope,
    selectedAlbumId: MutableState<String?>,
    selectedAlbumTitle: MutableState<String>,
    albums: MutableState<List<LocalPhotoAlbumOption>>,
    page: MutableState<PickerPage>,
    loadJob: MutableState<Job?>,
    context: Context,
    isLoading: MutableState<Boolean>,
    albumPhotos: MutableState<List<Uri>>
) {
    selectedAlbumId.value = null
    selectedAlbumTitle.value = albumTitle
    albums.value = listOf(
        LocalPhotoAlbumOption(
            id = null,
            title = albumTitle
        )
    )
    page.value = PickerPage.Album
    // Cancelling first keeps a stale job from writing its results over the new ones.
    loadJob.value?.cancel()
    loadJob.value = scope.launch {
        isLoading.value = true
        try {
            // The album list is published before the photos, so the selector can show albums while
            // the photo query is still running.
            albums.value = queryAlbums(context = context, recentAlbumTitle = albumTitle)
            albumPhotos.value = queryAlbumPhotos(context = context, albumId = null)
        } finally {
            // If the user picked an album while this job ran, selectAlbum cancelled it and owns
            // the loading flag, so this job leaves the flag alone. The finally block also runs on
            // cancellation.
            if (selectedAlbumId.value == null) {
                isLoading.value = false
            }
        }
    }
}

/**
 * Switches the grid to one album and loads its photos in a new job, replacing any earlier job. The
 * id and title change at once, so the header shows the new album while its photos load.
 */
private fun selectAlbum(
    scope: CoroutineScope,
    selectedAlbumId: MutableState<String?>,
    selectedAlbumTitle: MutableState<String>,
    loadJob: MutableState<Job?>,
    context: Context,
    isLoading: MutableState<Boolean>,
    albumPhotos: MutableState<List<Uri>>,
    album: LocalPhotoAlbumOption
) {
    // Picking the album already shown does nothing; for "recent" both ids are null and compare
    // equal.
    if (album.id == selectedAlbumId.value) return
    selectedAlbumId.value = album.id
    selectedAlbumTitle.value = album.title
    loadJob.value?.cancel()
    loadJob.value = scope.launch {
        isLoading.value = true
        try {
            val photos = queryAlbumPhotos(context = context, albumId = album.id)
            // Results are published only if this album is still selected. Example: pick A, then B
            // before A finishes; A's job is cancelled, and even if its query had returned, A's
            // photos are not shown under B's title.
            if (selectedAlbumId.value == album.id) {
                albumPhotos.value = photos
            }
        } finally {
            // Only the job of the current selection clears the flag; in the example above, A's
            // finally sees B selected and leaves the spinner on for B's job.
            if (selectedAlbumId.value == album.id) {
                isLoading.value = false
            }
        }
    }
}

// Once the system stops showing the prompt, send the user to the app settings instead
private fun requestPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    permissionRequested: MutableState<Boolean>,
    pendingPermissionSettingsResume: MutableState<Boolean>
) {
    val permission = photoPermissionName()
    // The prompt is treated as no longer shown when it was already requested once and no rationale
    // is due. Example: first tap launches the prompt; after one refusal the rationale is true, so
    // the prompt shows again; after a further refusal it turns false, so the next tap opens
    // settings.
    val shouldOpenSettings = permissionRequested.value &&
        !ActivityCompat.shouldShowRequestPermissionRationale(context.findActivity(), permission)
    if (shouldOpenSettings) {
        // Set before leaving so that the ON_RESUME observer in PhotoAlbumPicker knows to recheck
        // permission and reload on return.
        pendingPermissionSettingsResume.value = true
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package URI points the details screen at this app's own settings page.
                data = Uri.fromParts("package", context.packageName, null)
            }
        )
    } else {
        // Marked before launching so that, after a refusal, the next tap can take the settings
        // path.
        permissionRequested.value = true
        launcher.launch(permission)
    }
}

/**
 * Walks the chain of wrapped contexts down to an Activity, which
 * shouldShowRequestPermissionRationale needs. It throws when the chain ends without one, for
 * example with an application context.
 */
private fun Context.findActivity(): Activity {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    throw IllegalStateException("Local photo album requires an Activity context")
}

/**
 * Android 13 (TIRAMISU) and later use the image-only media permission; older versions use the
 * general external-storage read permission.
 */
private fun photoPermissionName(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
}

private fun hasPhotoPermission(context: Context): Boolean {
    // Checks the permission that photoPermissionName picks for this Android version.
    val hasDefaultPermission = ContextCompat.checkSelfPermission(
        context,
        photoPermissionName()
    ) == PackageManager.PERMISSION_GRANTED
    if (hasDefaultPermission) return true
    // Partial (user-selected) photo access also counts
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
        ) == PackageManager.PERMISSION_GRANTED
}

/**
 * Reads every image, newest first, in one pass on the IO dispatcher. It counts the total, takes
 * the newest image as the "recent" cover and groups the rest by bucket id. The insertion-ordered
 * map keeps buckets in the order of their newest photo, so that image is also each album's cover.
 * The result always starts with the "recent" entry, even when the query fails or the needed
 * columns are missing, in which case its count is 0 and its cover null.
 */
private suspend fun queryAlbums(
    context: Context,
    recentAlbumTitle: String
): List<LocalPhotoAlbumOption> {
    return withContext(Dispatchers.IO) {
        val collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val map = linkedMapOf<String, MutablePhotoAlbum>()
        var totalCount = 0
        var recentCoverUri: Uri? = null
        // RELATIVE_PATH exists only from Android 10 (Q), so it is asked for only there; on older
        // versions its column index below is -1.
        val projection = buildList {
            add(MediaStore.Images.Media._ID)
            add(MediaStore.Images.Media.BUCKET_ID)
            add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Images.Media.RELATIVE_PATH)
            }
        }.toTypedArray()
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        context.contentResolver.query(
            collectionUri,
            projection,
            null,
            null,
            sortOrder
        )?.use { cursor ->
            val imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
            val bucketTitleColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            val relativePathColumn = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
            // Without the id or bucket columns no row can be read, so the result is just the empty
            // "recent" entry.
            if (imageIdColumn >= 0 && bucketIdColumn >= 0) {
                while (cursor.moveToNext()) {
                    val photoUri = Uri.withAppendedPath(collectionUri, cursor.getLong(imageIdColumn).toString())
                    totalCount++
                    if (recentCoverUri == null) {
                        recentCoverUri = photoUri
                    }
                    // Rows with a null or blank bucket id still count toward "recent" but join no
                    // album.
                    val bucketId = cursor.getString(bucketIdColumn)?.takeIf { it.isNotBlank() } ?: continue
                    // Prefer the bucket name, then the last folder of the relative path
                    val title = bucketTitleColumn.takeIf { it >= 0 }
                        ?.let { cursor.getString(it) }
                        ?.takeIf { it.isNotBlank() }
                        ?: relativePathColumn.takeIf { it >= 0 }
                            ?.let { cursor.getString(it) }
                            ?.trim('/')
                            ?.substringAfterLast('/')
                            ?.takeIf { it.isNotBlank() }
                        ?: context.getString(R.string.local_photo_unnamed_album)
                    val accumulator = map[bucketId]
                    if (accumulator == null) {
                        map[bucketId] = MutablePhotoAlbum(
                            id = bucketId,
                            title = title,
                            photoCount = 1,
                            coverUri = photoUri
                        )
                    } else {
                        // A later row of a known bucket only raises its count; the cover stays the
                        // newer image found first.
                        accumulator.photoCount += 1
                    }
                }
            }
        }
        val result = mutableListOf<LocalPhotoAlbumOption>()
        result += LocalPhotoAlbumOption(
            id = null,
            title = recentAlbumTitle,
            photoCount = totalCount,
            coverUri = recentCoverUri
        )
        map.values.forEach { accumulator ->
            result += LocalPhotoAlbumOption(
                id = accumulator.id,
                title = accumulator.title,
                photoCount = accumulator.photoCount,
                coverUri = accumulator.coverUri
            )
        }
        result
    }
}

/**
 * Returns the content URIs of images, newest first. A null albumId means no filter, so every
 * image; otherwise only rows whose BUCKET_ID equals albumId. A null cursor gives an empty list.
 */
private suspend fun queryAlbumPhotos(
    context: Context,
    albumId: String?
): List<Uri> {
    return withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val collectionUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID)
        // With no album the built string is empty, so takeIf gives a null selection and the query
        // is not filtered.
        val selection = buildString {
            if (albumId != null) {
                append("${MediaStore.Images.Media.BUCKET_ID} = ?")
            }
        }.takeIf { it.isNotEmpty() }
        // The bucket id is passed as a bound argument for the "?" placeholder, not spliced into
        // the selection text.
        val selectionArgs = albumId?.let { arrayOf(it) }
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        resolver.query(
            collectionUri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            buildList {
                while (cursor.moveToNext()) {
                    val imageId = cursor.getLong(idColumn)
                    val itemUri: Uri = Uri.withAppendedPath(collectionUri, imageId.toString())
                    add(itemUri)
                }
            }
        }.orEmpty()
    }
}

/**
 * Turns a key "photo-slot:N" into N when N is a valid index of photos, otherwise returns -1.
 * Example with 5 photos: "photo-slot:3" gives 3, "photo-slot:9" and "photo-slot:x" give -1.
 */
private fun photoSlotIndex(
    photos: List<Uri>,
    key: String
): Int {
    // removePrefix leaves a key without the prefix unchanged, so without this check a bare key
    // such as "2" would parse as index 2.
    if (!key.startsWith("photo-slot:")) return -1
    val index = key.removePrefix("photo-slot:").toIntOrNull() ?: return -1
    return index.takeIf { it in photos.indices } ?: -1
}

/**
 * Same scheme as photoSlotIndex for keys of the form "album-slot:N" against the album list.
 * Example with 3 albums: "album-slot:0" gives 0, the "recent" entry, and "album-slot:3" gives -1.
 */
private fun albumSlotIndex(
    albums: List<LocalPhotoAlbumOption>,
    key: String
): Int {
    if (!key.startsWith("album-slot:")) return -1
    val index = key.removePrefix("album-slot:").toIntOrNull() ?: return -1
    return index.takeIf { it in albums.indices } ?: -1
}
