/*
 * Shows and edits the signed-in user's avatar and nickname. Picking a photo and uploading it share
 * five remembered states: the picked image, the busy flag, the error text, the progress and album
 * visibility. The screen hands these states to SelectAvatarReference, along with uploadPicked as
 * its success callback. The upload callbacks write back into the same states, and the avatar box
 * and its overlay redraw from them. The nickname is a local draft that is only sent when the save
 * button calls presenter.saveNickname. While presenter.state.isSavingProfile is true, picking,
 * typing and saving are all disabled.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.LayoutDefaults
import app.design.noRippleClickable
import app.download.ProfileState
import app.download.SettingsPresenter
import app.image.CachedAsyncImage
import app.image.RemoteImage
import app.profile2.ShellPageTracker
import app.resources.DrawableIds
import app.resources.ResourceIds
import dialog.PhotoAlbumPicker

/**
 * The profile editor: the avatar and nickname from the user store. A photo picked from the album
 * becomes the avatar and is uploaded at once; the nickname is saved with the save button. Both
 * saves go through the presenter, which also closes the editor after a nickname save. The content
 * keeps contentPadding free at the bottom, and so does the album.
 */
@Composable
internal fun AppEditProfileScreen(
    userStore: ProfileState,
    pageTracker: ShellPageTracker,
    presenter: SettingsPresenter,
    localized: (Int) -> String,
    toast: (String) -> Unit,
    contentPadding: Dp,
    modifier: Modifier = Modifier,
) {
    // One page view each time the editor is shown.
    LaunchedEffect(pageTracker) { pageTracker.track("profile_edit") }
    // The context is only handed on to SelectAvatarReference, which needs it to turn the chosen
    // photo into image data.
    val context = LocalContext.current
    // The remembered scope is cancelled when the editor leaves composition, so work that
    // SelectAvatarReference launches in it stops along with the screen.
    val scope = rememberCoroutineScope()
    // The layout is derived from the current screen width in dp, and only its listContentInset is
    // used here, as the horizontal inset of the form.
    val layout = LayoutDefaults.computeLayout(LocalConfiguration.current.screenWidthDp.dp.value)
    // This is read from presenter.state on each recomposition. It disables the nickname field, the
    // save button and both avatar pick targets.
    val saving = presenter.state.isSavingProfile
    // The draft starts from the saved nickname.
    var nickname by remember { mutableStateOf(userStore.nickname.orEmpty()) }
    // While this is non-null, its preview bitmap takes priority over the stored avatarUrl. A
    // failed upload sets it back to null, but a successful one keeps it, so the local preview
    // stays on screen.
    val pickedImage = remember { mutableStateOf<AvatarImage?>(null) }
    // While true, this blocks a new pick and draws the dimmed progress overlay on the avatar. Both
    // upload callbacks reset it to false.
    val avatarBusy = remember { mutableStateOf(false) }
    // A failed upload stores its message here, and it shows under the change-avatar link. It is
    // also passed on as errorState.
    val avatarError = remember { mutableStateOf<String?>(null) }
    // This holds a fraction from 0 to 1 for the determinate progress ring. A successful upload
    // sets it to 1f.
    val avatarProgress = remember { mutableStateOf(0f) }
    // The avatar circle and the change-avatar link both set this to true, and the album's
    // onDismiss sets it back to false.
    val albumVisible = remember { mutableStateOf(false) }

    // Uploads the photo selectAvatar has just prepared. A failed upload goes back to the saved avatar.
    val uploadPicked: (String) -> Unit = {
        val selection = pickedImage.value?.selection
        if (selection == null || presenter.state.isSavingProfile) {
            // The presenter drops a save while another runs, so nothing is started.
            avatarBusy.value = false
            // With no picked image, the avatar box falls back to the stored URL or to the default
            // drawable.
            pickedImage.value = null
        } else {
            // The upload sends the selection's bytes, MIME type and extension. Either callback
            // clears avatarBusy, so the overlay goes away whether the upload succeeds or fails.
            presenter.uploadAvatar(
                avatarData = selection.bytes,
                avatarMime = selection.mime,
                avatarExtension = selection.extension,
                onSuccess = {
                    avatarBusy.value = false
                    avatarProgress.value = 1f
                    toast(localized(ResourceIds.edit_profile_avatar_updated))
                },
                onFailure = { message ->
                    avatarBusy.value = false
                    avatarError.value = message
                    pickedImage.value = null
                    toast(message)
                },
            )
        }
    }

    // The outer Box stacks the editor column under the album picker and paints the screen
    // background behind both.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.screenBackground()),
    ) {
        // The status-bar inset is applied first, then the bottom contentPadding, so the form sits
        // between the two.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(bottom = contentPadding),
        ) {
            // Back goes to presenter.hidePrefetch and not to a local navigation call.
            SettingsSubPageTopBar(
                title = stringResource(ResourceIds.edit_profile_title),
                backTestTag = "edit_profile_back",
                onBack = presenter::hidePrefetch,
            )
            // The form column centres its children horizontally; the label, the field box and the
            // save button fill its width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = layout.listContentInset)
                    .testTag("edit_profile_screen"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Spacer(Modifier.height(24.dp))
                // Both pick targets share this flag, so neither can open the album while a profile
                // save or an avatar upload is running.
                val canPick = !saving && !avatarBusy.value
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(AppColors.cardBackground())
                        .testTag("edit_profile_avatar")
                        .noRippleClickable(enabled = canPick) { albumVisible.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    // The image source is chosen in this order: the picked preview, then the
                    // default drawable when avatarUrl is null or blank, then the remote avatar.
                    // For example, an empty-string avatarUrl with nothing picked shows the default
                    // drawable.
                    val picked = pickedImage.value
                    // The same default painter is used as the fallback image, and as the remote
                    // image's placeholder and error image.
                    val fallback = painterResource(DrawableIds.avatar_default)
                    if (picked != null) {
                        Image(
                            bitmap = picked.preview,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else if (userStore.avatarUrl.isNullOrBlank()) {
                        Image(
                            painter = fallback,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // This branch only runs when avatarUrl is not blank, so orEmpty() never
                        // changes the URL here.
                        CachedAsyncImage(
                            image = RemoteImage.create("avatar", userStore.avatarUrl.orEmpty(), userStore.avatarUrl),
                            contentDescription = userStore.nickname,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                            placeholderPainter = fallback,
                            errorPainter = fallback,
                        )
                    }
                    // The overlay is only drawn while avatarBusy is true. It dims the whole circle
                    // with 40% black and centres the progress ring on top.
                    if (avatarBusy.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.4f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The progress lambda reads avatarProgress when it is called, so the
                            // ring follows the value without this block rebuilding its arguments.
                            CircularProgressIndicator(
                                progress = { avatarProgress.value },
                                modifier = Modifier.size(32.dp),
                                color = AppColors.primaryText(),
                                strokeWidth = 3.dp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(ResourceIds.edit_profile_change_avatar),
                    modifier = Modifier
                        .testTag("edit_profile_change_avatar")
                        .noRippleClickable(enabled = canPick) { albumVisible.value = true },
                    color = AppColors.secondaryText(),
                    fontSize = 13.sp,
                )
                // The error line and its spacer are only added to the layout while avatarError
                // holds a message.
                avatarError.value?.let { message ->
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = message,
                        modifier = Modifier.testTag("edit_profile_avatar_error"),
                        color = AppColors.deactivateText(),
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.height(32.dp))
                Text(
                    text = stringResource(ResourceIds.edit_profile_nickname),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp),
                    color = AppColors.mutedText(),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(AppColors.cardBackground())
                        .padding(horizontal = 12.dp, vertical = 16.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint is drawn underneath the text field in the same Box, so it acts as a
                    // placeholder until the first character is typed.
                    if (nickname.isEmpty()) {
                        Text(
                            text = stringResource(ResourceIds.edit_profile_nickname_hint),
                            color = AppColors.mutedText(),
                            fontSize = 14.sp,
                        )
                    }
                    // Each edit replaces the local draft only. It reaches the presenter when the
                    // save button is pressed.
                    BasicTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("edit_profile_nickname"),
                        enabled = !saving,
                        singleLine = true,
                        textStyle = TextStyle(color = AppColors.primaryText(), fontSize = 14.sp),
                        cursorBrush = SolidColor(AppColors.accent()),
                    )
                }
                // Below this gap, the save button turns to the card color and ignores taps while a
                // save is running; otherwise it uses the accent color.
                Spacer(Modifier.height(24.dp))
                // The presenter checks the nickname: empty gives a toast, unchanged saves nothing.
                Text(
                    text = stringResource(ResourceIds.edit_profile_save),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (saving) AppColors.cardBackground() else AppColors.accent())
                        .testTag("edit_profile_save")
                        .noRippleClickable(enabled = !saving) { presenter.saveNickname(nickname) }
                        .padding(vertical = 14.dp),
                    color = AppColors.primaryText(),
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Drawn last so the album covers the editor.
        PhotoAlbumPicker(
            visible = albumVisible.value,
            onDismiss = { albumVisible.value = false },
            onPhotoSelected = SelectAvatarReference(
                enabled = !saving,
                scope = scope,
                pickedImage = pickedImage,
                context = context,
                onSuccess = uploadPicked,
                onError = toast,
                uploadState = avatarBusy,
                errorState = avatarError,
                progressState = avatarProgress,
                visibleState = albumVisible,
            ),
            contentBottomInset = contentPadding,
        )
    }
}
