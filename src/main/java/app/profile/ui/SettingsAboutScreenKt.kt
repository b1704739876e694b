/*
 * Renders the settings About page in Jetpack Compose: a top bar over a scrollable area holding the
 * app icon and name, a rounded card with a current-version row and an app-update row, and a
 * registration footer. settingsAboutScreen is the entry point and keeps no state of its own; the
 * update flag, the update label and the back, update and web-open actions all come from the
 * caller. The scroll column is at least as tall as the space under the top bar and uses
 * SpaceBetween, so on tall screens the footer sits at the bottom, while on short ones it scrolls
 * in after the card. Only the footer holds state: filing details read from RemoteConfig, which it
 * re-reads through a subscription that exists only while showFooter is true.
 */
package app.profile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.design.AppIcon
import app.design.IconType
import app.design.LayoutDefaults
import app.design.noRippleClickable
import app.orange.RemoteConfig
import app.resources.DrawableIds
import app.resources.ResourceIds
import kotlinx.coroutines.launch

/**
 * Draws the app icon at 70 dp, clipped to 16.8 dp rounded corners; contentDescription is null, so
 * accessibility services treat the image as decorative.
 */
@Composable
private fun appBrandIcon() {
    Image(
        painter = painterResource(id = DrawableIds.appIcon),
        contentDescription = null,
        modifier =
            Modifier
                .size(70.dp)
                .clip(shape = RoundedCornerShape(16.8.dp))
                .testTag("settings_about_app_icon"),
    )
}

/**
 * Lays out one card row. The title takes all width left over through weight(1f), which pushes
 * whatever content adds to the trailing edge. The row becomes clickable only when onClick is
 * non-null, so passing null leaves it inert with no click handler.
 */
@Composable
private fun aboutRow(title: String, tag: String, onClick: (() -> Unit)? = null, content: @Composable (RowScope.() -> Unit)) {
    val rowModifier =
        if (onClick != null) {
            Modifier.noRippleClickable(onClick = onClick)
        } else {
            Modifier
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag(tag)
                .then(rowModifier)
                .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = AppColors.primaryText(),
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // content runs in RowScope, so callers can use weight or align on their own children;
        // because it comes after the weighted title, it ends up at the end of the row.
        content()
    }
}

/**
 * Shows the ICP filing link, the model filing link and a notice, using values that
 * AboutRegistrationValues.fromNamespace reads for one RemoteConfig namespace. Each link passes a
 * URL and a label to onOpenWeb, and the caller decides how to open them.
 */
@Composable
private fun aboutRegistrationFooter(onOpenWeb: (String, String) -> Unit, showFooter: Boolean, modifier: Modifier = Modifier) {
    // The first read happens inside remember, so the first frame already has values before the
    // effect below runs.
    var filingInfo by remember {
        mutableStateOf(AboutRegistrationValues.fromNamespace("happyMusicAndroid"))
    }
    val scope = rememberCoroutineScope()
    // The effect is keyed on the namespace and showFooter. Flipping showFooter disposes the old
    // effect, which drops any subscription, and then starts a new one. While showFooter is false,
    // no subscription is made and filingInfo keeps the values it last held.
    DisposableEffect("happyMusicAndroid", showFooter) {
        val subscription =
            if (showFooter) {
                // The values are read again when the effect starts, so changes made after the
                // remember call, or while the footer was not subscribed, are picked up.
                filingInfo = AboutRegistrationValues.fromNamespace("happyMusicAndroid")
                // Reload the filing info whenever the config entry changes.
                RemoteConfig.subscribe(
                    arrayOf(
                        "happyMusicAndroid",
                    ),
                ) { _ ->
                    scope.launch {
                        // The callback argument is ignored, and every notification triggers a full
                        // re-read. The write goes through the composition's coroutine scope, so it
                        // runs in that scope's context, and it stops happening once this
                        // composable leaves composition and the scope is cancelled.
                        filingInfo = AboutRegistrationValues.fromNamespace("happyMusicAndroid")
                    }
                }
            } else {
                null
            }
        onDispose {
            // Unsubscribes using the handle that subscribe returned; a null handle means the
            // showFooter=false branch ran and there is nothing to release.
            subscription?.let(RemoteConfig::unsubscribe)
        }
    }

    // These are formatted labels built from the filing numbers. icpLabel is used only as the title
    // passed to onOpenWeb, while the ICP link itself shows the raw number.
    val icpLabel = stringResource(ResourceIds.aboutIcpFiling, filingInfo.icpNumber)
    val modelLabel = stringResource(ResourceIds.aboutModelFiling, filingInfo.modelNumber)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("about_registration_info"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the ICP link has a trailing arrow; the model link below passes showArrow = false.
        aboutRegistrationLink(
            text = filingInfo.icpNumber,
            showArrow = true,
            tag = "about_icp_filing",
            onClick = {
                onOpenWeb(filingInfo.icpUrl, icpLabel)
            },
        )
        aboutRegistrationLink(
            text = modelLabel,
            showArrow = false,
            tag = "about_model_filing",
            onClick = {
                onOpenWeb(filingInfo.modelUrl, modelLabel)
            },
        )
        // The notice text is static and not clickable; it uses the same 11 sp grey styling as the
        // links.
        Text(
            text = stringResource(ResourceIds.aboutRegistrationNotice),
            color = Color(0xFF434343),
            fontSize = 11.sp,
            letterSpacing = 0.22.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
    }
}

/**
 * Draws one centred, tappable line of footer text with an optional right arrow. The Button role
 * marks the row as a button for accessibility services.
 */
@Composable
private fun aboutRegistrationLink(text: String, showArrow: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .semantics { role = Role.Button }
            .noRippleClickable(onClick = onClick)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets long text wrap within the space the arrow leaves. Short
        // text keeps its natural width, so the Center arrangement keeps the text and arrow centred
        // together.
        Text(
            text = text,
            color = Color(0xFF434343),
            fontSize = 11.sp,
            letterSpacing = 0.22.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (showArrow) {
            Spacer(modifier = Modifier.width(4.dp))
            AppIcon(
                type = IconType.Right,
                size = 12.dp,
                tint = Color(0xFF434343),
            )
        }
    }
}

/**
 * hasUpdate switches the update row between two states: a clickable status with an accent dot, a
 * label and an arrow, or an inert no-update text. updateStatusLabel is shown only when hasUpdate
 * is true.
 */
@Composable
fun settingsAboutScreen(
    hasUpdate: Boolean,
    updateStatusLabel: String,
    onBack: () -> Unit,
    onOpenUpdate: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
    showFooter: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The horizontal inset comes from the current screen width in dp via
    // LayoutDefaults.computeLayout; only listContentInset is used here.
    val layout = LayoutDefaults.computeLayout(LocalConfiguration.current.screenWidthDp.dp.value)
    Column(
        modifier = modifier.fillMaxSize().background(color = AppColors.background()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is a format string filled with the app name resource.
        SettingsSubPageTopBar(
            title = stringResource(ResourceIds.settingsAboutTitle, stringResource(ResourceIds.appName)),
            backTestTag = "settings_about_back",
            onBack = onBack,
        )
        // weight(1f) gives this box the height left under the top bar. BoxWithConstraints exposes
        // that height as maxHeight, which the inner column uses as its minimum.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // verticalScroll comes before heightIn, so the content can grow past the viewport but
            // is never shorter than it. With SpaceBetween, any spare height goes between the main
            // block and the footer. The bottom padding is the larger of 40 dp and the navigation
            // bar inset: a 48 dp inset gives 48 dp, and a 24 dp inset gives 40 dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .padding(bottom = maxOf(40.dp, WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding())),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = layout.listContentInset)
                        .padding(top = 32.dp)
                        .testTag("settings_about_screen"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    appBrandIcon()
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(ResourceIds.appName),
                        color = AppColors.primaryText(),
                        fontSize = 16.sp,
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(color = AppColors.surface())
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // This row has no onClick, so it cannot be tapped; its trailing content
                        // comes from SettingsAboutLambdas.getAboutRowLambda.
                        aboutRow(
                            title = stringResource(ResourceIds.settingsAboutCurrentVersion),
                            tag = "settings_about_current_version",
                            content = SettingsAboutLambdas.getAboutRowLambda,
                        )
                        // A 1 dp divider separates the version row from the update row.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(color = AppColors.divider()),
                        )
                        // The row is clickable only when an update exists; otherwise onClick is
                        // null and aboutRow adds no click handler.
                        aboutRow(
                            title = stringResource(ResourceIds.settingsAboutAppUpdate),
                            tag = "settings_about_app_update",
                            onClick = if (hasUpdate) onOpenUpdate else null,
                        ) {
                            if (hasUpdate) {
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(color = AppColors.accent()),
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = updateStatusLabel,
                                    color = AppColors.secondaryText(),
                                    fontSize = 14.sp,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                AppIcon(
                                    type = IconType.Right,
                                    size = 18.dp,
                                    tint = AppColors.secondaryText(),
                                )
                            } else {
                                Text(
                                    text = stringResource(ResourceIds.settingsAboutNoUpdate),
                                    color = AppColors.secondaryText(),
                                    fontSize = 14.sp,
                                )
                            }
                        }
                    }
                }
                // The footer is the last child of the SpaceBetween column, so it lands at the
                // bottom when the content is short. Its 32 dp top padding keeps a gap above it
                // when the content overflows and scrolls.
                aboutRegistrationFooter(
                    onOpenWeb = onOpenWeb,
                    showFooter = showFooter,
                    modifier = Modifier.padding(start = 16.dp, top = 32.dp, end = 16.dp),
                )
            }
        }
    }
}
