/*
 * Renders the audio watermark bottom sheet: a title, a legal text block capped in height that
 * scrolls, an include switch and a save button, with a close icon laid over the top-right corner.
 * The sheet appears only while settings marks it visible. Every action (dismiss, close, toggle,
 * save) goes to the SettingsPresenter, and the switch draws the draft value from settings instead
 * of keeping its own state. The legal text's scroll state drives two animated fade amounts, which
 * a layer modifier applies as an alpha mask. A nested scroll connection stops leftover text
 * scrolling from reaching the sheet, and while saving is in progress both the switch and the
 * button are disabled.
 */
package app.profile.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.design.AppIcon
import app.design.BrandColors
import app.design.HHBottomSheet
import app.design.IconType
import app.design.noRippleClickable

import app.download.AppSettings
import app.download.SettingsPresenter

import app.resources.ResourceIds

import dialog.DeveloperInteractionModifiers as DialogModifiers

/**
 * Caps the legal text viewport. Text shorter than this leaves the scroll state's maxValue at 0,
 * which turns off both fades and the scroll isolation.
 */
@Suppress("MagicNumber")
private val maxScrollHeight = 298.5.dp

/**
 * Serves as the gap above each section and as the minimum bottom padding of the sheet.
 */
private val sectionSpacing = 16.dp
private val saveButtonHeight = 49.dp
private val bodyFontSize = 16.sp
private val headingFontSize = 20.sp
private val captionFontSize = 14.sp
private val legalLineHeight = 22.4.sp
private val buttonFontSize = 14.sp
private val closeIconFontSize = 18.sp

/**
 * Drops font padding and centres text in its line height without trimming, so the space around
 * each label comes only from lineHeight.
 */
private val labelTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle =
        LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
)

/**
 * Differs from labelTextStyle only in trimming line-height space above the first line and below
 * the last, so the legal block's top and bottom edges sit on the glyphs.
 */
@Suppress("MagicNumber")
private val legalTextStyle = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle =
        LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both,
        ),
)

@Suppress("MagicNumber")
private val labelColor = Color(0xFFE8E8E8)

@Suppress("MagicNumber")
private val legalTextColor = Color(0xFF7D7D7D)

/**
 * Fill of the save button. Stops run left to right: the first two colours sit within the first 22%
 * of the width, and the brand colour spans the rest.
 */
@Suppress("MagicNumber")
private val backgroundBrush = Brush.horizontalGradient(
    0.00f to Color(0xFFFFF4CC),
    0.22f to Color(0xFFFFAE2C),
    1.00f to BrandColors.primary,
)

@Suppress("MagicNumber")
private val saveButtonColor = Color(0xFF121212)

@Suppress("MagicNumber")
private val switchOffColor = Color(0xFF303030)

@Suppress("MagicNumber")
private val switchOnColor = BrandColors.primary

/**
 * Paints the scrolling legal text as source-over content first, then erases fade zones with [BlendMode.DstIn].
 */
private fun Modifier.drawFadeEdges(topAlpha: Float, bottomAlpha: Float): Modifier {
    // This modifier must sit outside verticalScroll, as it does in AudioWatermarkLegalText. The
    // mask then covers the fixed viewport instead of moving with the scrolled text.
    return this
        .graphicsLayer {
            // Offscreen compositing makes the DstIn rect act only on this layer's own pixels.
            // Without it, the mask would also erase the sheet background drawn beneath the text.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithCache {
            // Each stop's alpha is 1 minus the fade amount at that edge. With topAlpha 1, the top
            // edge gets alpha 0 (fully erased), 12.8% down gets 0.2, and the band from 22.4% to
            // 77.6% stays opaque. With both amounts at 0, every stop is 1 and nothing fades.
            val alphaBrush =
                Brush.verticalGradient(
                    0.000f to Color.White.copy(alpha = 1f - topAlpha),
                    0.128f to Color.White.copy(alpha = 1f - topAlpha * 0.8f),
                    0.224f to Color.White,
                    0.776f to Color.White,
                    0.872f to Color.White.copy(alpha = 1f - 0.8f * bottomAlpha),
                    1f to Color.White.copy(alpha = 1f - bottomAlpha),
                )
            // Content must be drawn before the rect, because DstIn keeps the pixels already drawn
            // and scales them by the brush alpha.
            onDrawWithContent {
                drawContent()
                @Suppress("MagicNumber")
                drawRect(brush = alphaBrush, blendMode = BlendMode.DstIn)
            }
        }
}

/**
 * 嵌套滚动连接器：在法律文本区域上打断向上传播的滚动，
 * 避免底部 sheet 的快速拖拽手势抢占文本区域的独立 scroll。
 */
@Composable
private fun rememberLegalScrollIsolation(scrollState: ScrollState): NestedScrollConnection = remember(scrollState) {
    object : NestedScrollConnection {
        /**
         * A maxValue above 0 means the text is taller than its capped viewport. Otherwise both
         * callbacks consume nothing, so drags and flings pass through to the sheet.
         */
        private fun canScroll() = scrollState.maxValue > 0

        /**
         * Consumes all velocity left after the text's own fling. A fling that hits the end of the
         * text therefore does not carry on into the sheet.
         */
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            if (!canScroll()) return Velocity.Zero
            return available
        }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Absorbs only direct user drags, and only their vertical leftover; any horizontal
            // remainder stays available to ancestors.
            if (!canScroll() || source != NestedScrollSource.UserInput) return Offset.Zero
            return Offset(0f, available.y)
        }
    }
}

@Composable
fun AudioWatermarkLegalText() {
    val scrollState = rememberScrollState()
    // Keyed on scrollState, so the connection is rebuilt only if the state object itself changes.
    val scrollIsolation = rememberLegalScrollIsolation(scrollState)
    // Targets 1 only while the text can still scroll back toward its start, so the top fade shows
    // only when some text is hidden above the viewport.
    val topFadeAlpha by
        animateFloatAsState(
            targetValue = if (scrollState.canScrollBackward) 1f else 0f,
            label = "watermarkLegalTopFade",
        )
    val bottomFadeAlpha by
        animateFloatAsState(
            targetValue = if (scrollState.canScrollForward) 1f else 0f,
            label = "watermarkLegalBottomFade",
        )

    // A null overscroll configuration removes the overscroll effect from the text viewport, so
    // reaching either end shows no stretch or glow.
    CompositionLocalProvider(
        LocalOverscrollConfiguration provides null,
    ) {
        // nestedScroll is placed before verticalScroll so the connection acts as the scroll's
        // parent and receives what the text did not consume.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = sectionSpacing)
                    .heightIn(max = maxScrollHeight)
                    .drawFadeEdges(topFadeAlpha, bottomFadeAlpha)
                    // 在底部 sheet 的嵌套手势中吞掉文本区域剩余的滚动
                    .nestedScroll(scrollIsolation)
                    .verticalScroll(scrollState)
                    .testTag("settings_audio_watermark_legal_scroll"),
        ) {
            Text(
                text = stringResource(ResourceIds.audio_watermark_legal),
                modifier =
                    DialogModifiers.markInteractive(
                        Modifier
                            .fillMaxWidth()
                            .testTag("settings_audio_watermark_legal"),
                    ),
                fontSize = captionFontSize,
                lineHeight = legalLineHeight,
                letterSpacing = 0.28.sp,
                color = legalTextColor,
                style = legalTextStyle,
            )
        }
    }
}

@Composable
internal fun AudioWatermarkSettingsSheet(settings: AppSettings, coordinator: SettingsPresenter) {
    // Returns before building the sheet. Once the presenter clears the visibility flag, the sheet
    // leaves composition.
    if (!settings.isAudioWatermarkSheetVisible) return

    // Dismissing the sheet and tapping the close icon both call hideAudioWatermark.
    HHBottomSheet(
        onDismiss = coordinator::hideAudioWatermark,
        showDragHandle = false,
        containerColor = saveButtonColor,
        cornerRadius = 16,
        sheetMaxWidth = Dp.Unspecified,
        testTag = "settings_audio_watermark_dismiss",
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // Uses the navigation bar inset but never less than 16dp. For example, no inset gives
            // 16dp of bottom padding, and a 48dp inset gives 48dp.
            val bottomSafeInset =
                WindowInsets.navigationBars
                    .asPaddingValues()
                    .calculateBottomPadding()
                    .coerceAtLeast(sectionSpacing)
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = sectionSpacing, bottom = bottomSafeInset)
                        .testTag("settings_audio_watermark_sheet"),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The 40dp end padding keeps the title from running under the close icon, which is
                // 24dp wide and sits 12dp in from the Box's top-right corner.
                Text(
                    text = stringResource(ResourceIds.audio_watermark_title),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(end = 40.dp),
                    fontSize = bodyFontSize,
                    lineHeight = headingFontSize,
                    letterSpacing = 0.32.sp,
                    color = labelColor,
                    style = labelTextStyle,
                )

                AudioWatermarkLegalText()

                // Adds 15dp above and below on top of the section gap, which sets the row's touch
                // height around the 27dp switch.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = sectionSpacing)
                            .padding(vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Weight 1 lets the label take all the width the switch leaves, so long labels
                    // wrap instead of pushing the switch off the row.
                    Text(
                        text = stringResource(ResourceIds.audio_watermark_include),
                        modifier = Modifier.weight(1f),
                        fontSize = bodyFontSize,
                        lineHeight = headingFontSize,
                        letterSpacing = 0.32.sp,
                        color = labelColor,
                        style = labelTextStyle,
                    )
                    // Shows the draft value rather than the saved one. Toggles go straight to the
                    // coordinator, and the switch ignores taps while isSaving is true.
                    AudioWatermarkSwitch(
                        checked = settings.watermarkDraftInclude,
                        enabled = !settings.isSaving,
                        onCheckedChange = coordinator::setPrefetchEnabled,
                    )
                }

                // Uses the same isSaving flag as the switch, so the draft can neither be edited
                // nor saved again while a save is running.
                val buttonEnabled = !settings.isSaving
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = sectionSpacing)
                            .height(saveButtonHeight)
                            .clip(RoundedCornerShape(25.dp))
                            .background(backgroundBrush)
                            .testTag("settings_audio_watermark_save")
                            .noRippleClickable(
                                enabled = buttonEnabled,
                                onClick = { coordinator.saveAudioWatermark() },
                            ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(ResourceIds.audio_watermark_save),
                        fontSize = buttonFontSize,
                        lineHeight = closeIconFontSize,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.28.sp,
                        color = Color.White,
                        style = labelTextStyle,
                    )
                }
            }

            // Declared after the Column in the same Box, so it draws above the title, and it is
            // aligned to TopEnd independently of the Column's padding.
            AppIcon(
                type = IconType.Close,
                size = 24.dp,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 12.dp, end = 12.dp)
                        .testTag("settings_audio_watermark_close")
                        .noRippleClickable(onClick = coordinator::hideAudioWatermark),
                tint = labelColor,
            )
        }
    }
}

@Composable
private fun AudioWatermarkSwitch(checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Sets the thumb's start padding to 4.5dp when off and 25.5dp when on. With a 51dp track and a
    // 21dp thumb, the on position leaves 51 − 25.5 − 21 = 4.5dp on the right, matching the left
    // margin.
    val offset by
        animateDpAsState(
            targetValue = if (checked) 25.5f.dp else 4.5f.dp,
            label = "watermarkSwitch",
        )
    // The 13.5dp corner is half the 27dp height, which makes the track a pill. A tap reports the
    // inverted value without flipping anything locally, so the visual state changes only when the
    // caller passes a new checked value.
    Box(
        modifier =
            Modifier
                .size(width = 51.dp, height = 27.dp)
                .clip(RoundedCornerShape(13.5.dp))
                .background(if (checked) switchOnColor else switchOffColor)
                .testTag("settings_audio_watermark_switch")
                .noRippleClickable(
                    enabled = enabled,
                    onClick = { onCheckedChange(!checked) },
                ),
    ) {
        // The 3dp top padding with a 21dp thumb inside a 27dp track leaves 3dp below, so the thumb
        // is centred vertically.
        Box(
            modifier =
                Modifier
                    .padding(start = offset, top = 3.dp)
                    .size(21.dp)
                    .clip(CircleShape)
                    .background(Color.White),
        )
    }
}
