package app.profile.ui

import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.AppServices
import app.design.AppIcon
import app.design.IconType
import app.design.LayoutDefaults
import app.design.noRippleClickable
import app.device.UtdidProvider
import app.devicephone.SessionState
import app.download.AppSettings
import app.download.MembershipTierLabel
import app.download.SettingsItem
import app.download.SettingsPresenter
import app.download.SettingsRowDestination
import app.download.SettingsSection
import app.download.SettingsSectionProvider
import app.download.UserInfoFormatter
import app.resources.DrawableIds
import app.resources.ResourceIds
import dialog.DeveloperInteractionModifiers
import java.util.Locale

/**
 * Shared by the member tier label: it drops the extra font padding and centres the glyphs inside
 * the 18sp line height without trimming, so 13sp text lines up vertically with the 12dp badge
 * beside it.
 */
private val centeredTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Builds the whole settings page as a Box so that the two sheets composed last draw over the list.
 * Row taps go to coordinator.onRowClicked, the back button goes to coordinator.resetSettingsState,
 * and logout and the copy confirmation go back to the caller through the lambdas.
 */
@Composable
internal fun ProfileSettingsScreen(
    userId: String,
    nickname: String,
    settings: AppSettings,
    coordinator: SettingsPresenter,
    isMember: Boolean,
    memberTier: String,
    hasNewVersion: Boolean,
    isWatermarkEnabled: Boolean,
    onLogout: () -> Unit,
    onCopiedUserInfo: () -> Unit,
    onOpenDebug: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // The layout values are derived from the screen width in dp; only listContentInset is read
    // here, as the horizontal inset of the list.
    val layout = LayoutDefaults.computeLayout(configuration.screenWidthDp.dp.value)
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Keyed on context, so UtdidProvider is queried once per context rather than on every
    // recomposition.
    val utdid = remember(context) { UtdidProvider.getUtdid(context) }
    // Three lines joined by newlines; for userId "42", for example, the first line is "uid:42". It
    // is remembered on all three inputs, so the copied text follows whatever is currently shown.
    val debugInfo = remember(userId, utdid, nickname) {
        "uid:$userId\nutdid:$utdid\n昵称:$nickname"
    }
    // Reads the session value once, when first composed, and again only when userId changes, so
    // later session changes alone do not rebuild it. If the session is not SessionState.Granted, a
    // null loginId is passed to the formatter.
    val loginId = remember(userId) {
        val sessionState = AppServices.instance.authRepository.sessionState.value
        UserInfoFormatter.build(
            loginId = (sessionState as? SessionState.Granted)?.session?.loginId,
            userId = userId,
        )
    }
    // Resolved here because the semantics block below is not a composable scope and cannot call
    // stringResource.
    val title = stringResource(ResourceIds.d)

    // Fills the screen with the page background; later children stack above earlier ones.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AppColors.background()),
        contentAlignment = Alignment.TopStart,
    ) {
        // The status bar inset pushes the top bar below the system status bar while the background
        // still extends behind it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixed-height header whose children overlap: the copy target, the centred title and
            // the back button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AppDimens.topBarHeight())
                    .padding(horizontal = AppDimens.topBarPadding()),
                contentAlignment = Alignment.TopStart,
            ) {
                // Double-tapping the header copies the user info to the clipboard.
                Spacer(
                    modifier = Modifier
                        .matchParentSize()
                        .padding(start = 36.dp)
                        .testTag("settings_user_info_copy_target")
                        .pointerInput(debugInfo) {
                            // Only a double tap is handled: the clipboard is written first, then
                            // onCopiedUserInfo runs. Because pointerInput is keyed on debugInfo,
                            // the detector restarts with the new text when it changes.
                            detectTapGestures(
                                onDoubleTap = {
                                    clipboard.setText(AnnotatedString(debugInfo))
                                    onCopiedUserInfo()
                                },
                            )
                        },
                )
                // Centred in the whole header, so its position does not depend on the back
                // button's width.
                Text(
                    text = stringResource(ResourceIds.H9),
                    color = AppColors.primaryText(),
                    fontSize = 16.sp,
                    letterSpacing = 0.32.sp,
                    modifier = Modifier.align(Alignment.Center),
                )
                // The back target fills the header height at a fixed width and is composed after
                // the copy Spacer, so it sits above it. Its accessibility label reuses the title
                // resolved earlier.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxHeight()
                        .width(AppDimens.backButtonWidth())
                        .testTag("settings_back")
                        .semantics { contentDescription = title }
                        .noRippleClickable { coordinator.resetSettingsState() },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    AppIcon(
                        type = IconType.Back,
                        size = 26.dp,
                        tint = AppColors.primaryText(),
                    )
                }
            }
            // Weight 1 gives this box the height left under the header, and maxHeight exposes that
            // height to the content below.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // verticalScroll comes before heightIn, so the scrolled content is at least one
                // viewport tall. With SpaceBetween, that pins the account actions to the bottom
                // when the list is short; a longer list simply scrolls. The bottom padding is the
                // larger of 46dp and the navigation bar inset: a 48dp bar gives 48dp, a 24dp
                // gesture bar gives 46dp.
                Column(
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings_list")
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = maxHeight)
                        .padding(horizontal = layout.listContentInset)
                        .padding(
                            top = 6.dp,
                            bottom = maxOf(
                                46.dp,
                                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                            ),
                        ),
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(24.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each section from the provider is rendered in order through
                            // settingsSection, with 16dp between sections. Every row click is
                            // routed to coordinator.onRowClicked.
                            SettingsSectionProvider.sections(true).forEach { section ->
                                settingsSection(
                                    section = section,
                                    accountValue = loginId,
                                    settings = settings,
                                    isMember = isMember,
                                    memberTier = memberTier,
                                    hasNewVersion = hasNewVersion,
                                    isWatermarkEnabled = isWatermarkEnabled,
                                    onRowClick = coordinator::onRowClicked,
                                )
                            }
                        }
                    }
                    // Kept outside the section column, so it is the second child that SpaceBetween
                    // separates from the list.
                    Box(modifier = Modifier.padding(top = 24.dp), contentAlignment = Alignment.TopStart) {
                        SettingsAccountActions(onLogout = onLogout)
                    }
                }
            }
        }
        // Composed after the Column inside the outer Box, so both sheets draw above the settings
        // list. They share the same settings and coordinator as the rows.
        AudioWatermarkSettingsSheet(settings = settings, coordinator = coordinator)
        PrefetchSettingsSheet(settings = settings, coordinator = coordinator)
    }
}

/**
 * The label text comes from MembershipTierLabel for both branches; only its styling and the badge
 * depend on isMember.
 */
@Composable
private fun SettingsMembershipTrailing(isMember: Boolean, memberTier: String) {
    val text = stringResource(MembershipTierLabel.labelRes(isMember, memberTier))
    // Non-members get a plain grey single-line value and return early, so no badge is drawn.
    if (!isMember) {
        Text(
            text = text,
            color = AppColors.secondaryText(),
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.testTag("settings_membership_value"),
        )
        return
    }

    // Trimming and upper-casing with Locale.ROOT lets " pro " or "Pro" match without
    // locale-specific case rules. Any other tier, including an empty one, takes the non-Pro colour
    // and drawable.
    val isPro = memberTier.trim().uppercase(Locale.ROOT) == "PRO"
    val tierColor = if (isPro) AppColors.proTierColor() else AppColors.freeTierColor()
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.testTag("settings_membership_value"),
    ) {
        // Decorative badge with a null contentDescription, so accessibility services read only the
        // text next to it.
        Image(
            painter = painterResource(if (isPro) DrawableIds.P0 else DrawableIds.Q0),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
        )
        Text(
            text = text,
            color = tierColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            letterSpacing = 0.26.sp,
            style = centeredTextStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Puts the section's title 8dp above its card of rows; the row-level arguments pass straight
 * through to SettingsGroup.
 */
@Composable
private fun SettingsSectionGroup(
    section: SettingsSection,
    accountValue: String,
    settings: AppSettings,
    isMember: Boolean,
    memberTier: String,
    hasNewVersion: Boolean,
    isWatermarkEnabled: Boolean,
    onRowClick: (SettingsRowDestination) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(section.titleRes),
            color = AppColors.secondaryText(),
            fontSize = 12.sp,
        )
        SettingsGroup(
            items = section.rows,
            accountValue = accountValue,
            settings = settings,
            isMember = isMember,
            memberTier = memberTier,
            hasNewVersion = hasNewVersion,
            isWatermarkEnabled = isWatermarkEnabled,
            onRowClick = onRowClick,
        )
    }
}

/**
 * Draws one rounded card holding a row for each item. Each row's trailing value and title are
 * chosen per item type.
 */
@Composable
private fun SettingsGroup(
    items: List<SettingsItem>,
    accountValue: String,
    settings: AppSettings,
    isMember: Boolean,
    memberTier: String,
    hasNewVersion: Boolean,
    isWatermarkEnabled: Boolean,
    onRowClick: (SettingsRowDestination) -> Unit,
) {
    val context = LocalContext.current
    // The clip comes before the background, so the card colour and the dividers are cut to the 8dp
    // rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(AppColors.cardBackground()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The trailing value is computed for each item; items not named below get null and show no
        // trailing text, except Membership, which has its own trailing view further down.
        items.forEachIndexed { index, item ->
            val trailing = when (item) {
                SettingsItem.AccountManagement -> accountValue
                // Turns the byte count into a short, locale-aware size string; for example,
                // 1,500,000 bytes shows as roughly 1.5 MB.
                SettingsItem.ClearCache -> Formatter.formatShortFileSize(context, settings.cacheSizeBytes)
                // One of two resources, chosen by the watermark flag passed down from the screen.
                SettingsItem.AudioWatermark -> stringResource(
                    if (isWatermarkEnabled) ResourceIds.c9 else ResourceIds.b9,
                )
                // When a newer version is flagged, a fixed resource is shown; otherwise W8 is
                // formatted with the literal argument.
                SettingsItem.About -> if (hasNewVersion) {
                    stringResource(ResourceIds.q9)
                } else {
                    stringResource(ResourceIds.W8, "0.2.15-cn")
                }
                else -> null
            }
            // About's title is a format resource filled with another string resource; every other
            // item uses its own titleRes.
            val title = if (item == SettingsItem.About) {
                stringResource(ResourceIds.R8, stringResource(ResourceIds.b))
            } else {
                stringResource(item.titleRes())
            }
            // The click maps the item to a destination by enum name through valueOf, so each
            // clickable SettingsItem needs a SettingsRowDestination constant with the same name,
            // or valueOf throws IllegalArgumentException. The padding comes after the clickable
            // modifier, so the padded area is also tappable.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(testTagFor(item))
                    .let { DeveloperInteractionModifiers.markInteractive(it) }
                    .noRippleClickable { onRowClick(SettingsRowDestination.valueOf(item.name)) }
                    .padding(horizontal = 12.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    painter = painterResource(item.iconRes()),
                    contentDescription = null,
                    tint = AppColors.iconTint(),
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                // Weight 1 lets the title take the leftover width and ellipsize, so trailing
                // content and the chevron keep their space.
                Text(
                    text = title,
                    color = AppColors.iconTint(),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Membership ignores the computed trailing value and always adds a 4dp gap after
                // its custom view, whether or not a chevron follows.
                if (item == SettingsItem.Membership) {
                    SettingsMembershipTrailing(isMember = isMember, memberTier = memberTier)
                    Spacer(Modifier.width(4.dp))
                } else trailing?.let {
                    Text(
                        text = it,
                        color = AppColors.secondaryText(),
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The gap is added only when a chevron actually follows the text.
                    if (item.showsChevron) {
                        Spacer(Modifier.width(4.dp))
                    }
                }
                // Drawn after any trailing content; items without a trailing value still show it
                // when showsChevron is set.
                if (item.showsChevron) {
                    AppIcon(IconType.Right, 18.dp, tint = AppColors.secondaryText())
                }
            }
            // Dividers go only between rows: three items give two dividers, and a single item
            // gives none.
            if (index < items.lastIndex) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(AppColors.divider()),
                )
            }
        }
    }
}

/**
 * Entry point that passes every argument unchanged to SettingsSectionGroup.
 */
@Composable
internal fun settingsSection(
    section: SettingsSection,
    accountValue: String,
    settings: AppSettings,
    isMember: Boolean,
    memberTier: String,
    hasNewVersion: Boolean,
    isWatermarkEnabled: Boolean,
    onRowClick: (SettingsRowDestination) -> Unit,
) {
    // ProfileSettingsScreen calls this once per section.
    SettingsSectionGroup(
        section = section,
        accountValue = accountValue,
        settings = settings,
        isMember = isMember,
        memberTier = memberTier,
        hasNewVersion = hasNewVersion,
        isWatermarkEnabled = isWatermarkEnabled,
        onRowClick = onRowClick,
    )
}

/**
 * Supplies the testTag on each row. Because the when is an expression with no else branch, adding
 * a SettingsItem constant stops compilation until it is given a tag here.
 */
private fun testTagFor(item: SettingsItem): String {
    return when (item) {
        SettingsItem.AccountManagement -> "settings_account_management"
        SettingsItem.Membership -> "settings_membership_center"
        SettingsItem.OrderManagement -> "settings_order_management"
        SettingsItem.ClearCache -> "settings_clear_cache"
        SettingsItem.Prefetch -> "settings_prefetch"
        SettingsItem.AudioWatermark -> "settings_audio_watermark"
        SettingsItem.About -> "settings_about"
        SettingsItem.Privacy -> "settings_privacy_policy"
        SettingsItem.UserAgreement -> "settings_user_agreement"
        SettingsItem.PersonalInfoCollection -> "settings_personal_info_collection"
        SettingsItem.ThirdPartySharing -> "settings_third_party_sharing"
        SettingsItem.ContactUs -> "settings_contact_us"
    }
}
