/*
 * Shows a bottom sheet with one tappable row for each DownloadPreference value, and puts a check
 * mark on the row equal to settings.prefetchPreference. Data flows one way: visibility and the
 * current choice come in through AppSettings, and taps go out through SettingsPresenter. The check
 * mark moves only after the settings passed in are updated and the sheet recomposes. Two private
 * when-lookups map each option to its label resource and its test tag, so a new enum value needs a
 * branch in both.
 */
package app.profile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.design.AppIcon
import app.design.HHBottomSheet
import app.design.IconType
import app.design.noRippleClickable

import app.download.AppSettings
import app.download.SettingsPresenter

import app.playback2.DownloadPreference

import app.resources.ResourceIds

/**
 * Settings → 다음 곡 미리 불러오기 옵션 BottomSheet. 옵션 중 하나를 단일 선택한다.
 *
 * 동작: [AppSettings.prefetchSheetVisible] 가 false 면 아무것도 그리지 않는다. 닫기는
 * [SettingsPresenter.hidePrefetchSheet], 선택 반영은 [SettingsPresenter.setPrefetchPreference].
 * 옵션을 고른 직후 시트가 자동으로 닫히진 않는다.
 *
 * @param settings 미러된 상태.
 * @param coordinator Presenter.
 */
@Composable
internal fun PrefetchSettingsSheet(settings: AppSettings, coordinator: SettingsPresenter) {
    // The return comes before HHBottomSheet is called, so a false flag leaves the sheet out of the
    // composition entirely.
    if (!settings.prefetchSheetVisible) return
    HHBottomSheet(
        onDismiss = coordinator::hidePrefetchSheet,
        skipPartiallyExpanded = false,
        showDragHandle = true,
        containerColor = AppColors.sheetBackground,
        cornerRadius = 16,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "settings_prefetch_dismiss",
    ) {
        // The navigation-bar inset padding keeps the last option row above the system navigation
        // bar, and the 16dp top padding is added on top of it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(top = 16.dp)
                .testTag("settings_prefetch_sheet"),
            verticalArrangement = Arrangement.Top,
        ) {
            // 시트 제목.
            Text(
                text = stringResource(ResourceIds.settings_prefetch_sheet_title),
                color = AppColors.textSecondary,
                fontSize = 14.sp,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // This 12dp gap is the only space between the title and the first row, because each
            // row adds its own vertical padding.
            Spacer(modifier = Modifier.height(12.dp))
            // 옵션별 행 — 라벨 + 옵션별 testTag. 선택된 옵션은 trailing Check 아이콘으로 표시.
            DownloadPreference.entries.forEach { option ->
                PrefetchOptionRow(option, selected = settings.prefetchPreference == option, onClick = {
                    coordinator.setPrefetchPreference(option)
                })
            }
        }
    }
}

/** 단일 옵션 행 — 라벨 + 선택 시 trailing Check. 탭 시 [onClick] (시트 닫지 않음, 사용자가 즉시 다시 변경 가능). */
@Composable
private fun PrefetchOptionRow(option: DownloadPreference, selected: Boolean, onClick: () -> Unit) {
    // The theme colours are read once here and reused for the label and the check icon.
    val colors = AppColors
    // testTag and noRippleClickable come before padding, so the tagged, tappable area includes the
    // padding. A row is the label height plus 30dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(prefetchOptionTestTag(option))
            .noRippleClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the label all the width the icon does not use, which pushes the check
        // icon to the trailing edge.
        Text(
            text = stringResource(prefetchOptionLabelRes(option)),
            color = colors.textPrimary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // The check appears only when the stored preference equals this option, so at most one row
        // shows it.
        if (selected) {
            AppIcon(type = IconType.Check, size = 24.dp, tint = colors.accent)
        }
    }
}

/** 옵션별 라벨 string resource. */
private fun prefetchOptionLabelRes(option: DownloadPreference): Int = when (option) {
    // This when has no else branch, so the compiler rejects it until every DownloadPreference
    // value is mapped to a label.
    DownloadPreference.Auto -> ResourceIds.settings_prefetch_sheet_auto_label
    DownloadPreference.Always -> ResourceIds.settings_prefetch_sheet_always_label
    DownloadPreference.WifiOnly -> ResourceIds.settings_prefetch_sheet_wifi_only_label
}

/** 옵션별 row testTag. */
private fun prefetchOptionTestTag(option: DownloadPreference): String = when (option) {
    // Any test that finds a row by its tag relies on these exact strings.
    DownloadPreference.Auto -> "settings_prefetch_sheet_auto"
    DownloadPreference.Always -> "settings_prefetch_sheet_always"
    DownloadPreference.WifiOnly -> "settings_prefetch_sheet_wifi_only"
}
