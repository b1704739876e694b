package app.profile2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.design.AppResponsiveLayout
import app.design.noRippleClickable
import app.image.CachedAsyncImage
import feed.OperationsBanner
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.design.AppTheme2
import app.home2.Song
import feed.PopularTemplate
import feed.RankBanner

/** Width of one operations banner card in the Explore tag row. */
internal val WideBannerWidth = 280.dp

/**
 * The Explore page's row of operations banners (the home feed's tags), scrolled sideways and kept
 * to the layout's horizontal padding. A tap opens the banner's app link through the shell's
 * routes; a banner without a link does nothing. Nothing is drawn while there are no banners.
 */
@Composable
internal fun showSectionList(
    app: AppShell,
    tags: List<OperationsBanner>,
    layout: AppResponsiveLayout,
    enabled: Boolean,
) {
    if (tags.isEmpty()) return
    val items = remember(tags, enabled) {
        OperationsBannerItems(tags, enabled) { id ->
            tags.firstOrNull { it.id == id }?.appUrl?.takeIf { it.isNotBlank() }?.let { app.invokeGuestAwareRoute(it) }
        }
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("explore_tags"),
        contentPadding = PaddingValues(horizontal = layout.horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(tags.size, key = { index -> tags[index].id }) { index ->
            with(items) { content(index) }
        }
    }
}

/**
 * One operations banner: its image over its one-line label. position is the banner's one-based
 * place in the row; onClick gets the banner's id, and only while enabled.
 */
@Composable
internal fun FeedPanel(
    banner: OperationsBanner,
    position: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: (String) -> Unit,
) {
    Column(
        modifier = modifier
            .testTag("explore_banner_$position")
            .noRippleClickable(enabled = enabled) { onClick(banner.id) },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CachedAsyncImage(
            url = banner.imageUrl,
            cacheNamespace = "explore-banner",
            cacheKey = banner.id,
            contentDescription = banner.label,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF222121)),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = banner.label,
            color = Color.White,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The shimmer's phase (0 to 1) that the Explore placeholders' blocks sweep with, read from its animation state. */
internal fun readShimmerProgress(state: State<Float>): Float = state.value

/** Height of the Explore feed's columns: four 54dp song rows 12dp apart. */
internal fun getBannerCarouselHeight(): Dp = 54.dp * 4 + 12.dp * 3

/** Size (in dp) of one popular-template card. */
private val PopularTemplateCard = Rect(0f, 0f, 120f, 160f)

/** The Explore page's row of rank banners (the home page's playlists), each the layout's rank-banner width. */
@Composable
internal fun showSectionBlock(app: AppShell, layout: AppResponsiveLayout) {
    val banners = app.playlistStore.playlists
    if (banners.isEmpty()) return
    val items = remember(app) { RankBannerItems(app, true) }
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("explore_rank_banners"),
        contentPadding = PaddingValues(horizontal = layout.horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(banners.size, key = { index -> banners[index].slotId }) { index ->
            Box(Modifier.width(layout.rankBannerCardWidth)) { with(items) { content(index) } }
        }
    }
}

/** One rank banner: cover, title and subtitle; a tap (while enabled) opens its playlist page. */
@Composable
internal fun CardHeader(app: AppShell, banner: RankBanner, index: Int, enabled: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("explore_rank_banner_$index")
            .noRippleClickable(enabled = enabled) { app.feedController.openRecommendPlaylist(banner.slotId) },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CachedAsyncImage(
            url = banner.coverUrl,
            cacheNamespace = "cover",
            cacheKey = banner.slotId,
            contentDescription = banner.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(text = banner.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        banner.subtitle?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, color = AppTheme2.DarkColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The Explore page's row of popular templates; showBanner turns on their impressions and taps. */
@Composable
internal fun showFeaturedSection(app: AppShell, layout: AppResponsiveLayout, showBanner: Boolean) {
    val templates = app.playlistStore.popularTemplates
    if (templates.isEmpty()) return
    val items = remember(app, showBanner) { PopularTemplatesItems(app, showBanner, PopularTemplateCard) }
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("explore_popular_templates"),
        contentPadding = PaddingValues(horizontal = layout.horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(templates.size, key = { index -> templates[index].slotId }) { index ->
            with(items) { content(index) }
        }
    }
}

/**
 * One popular template, sized by rect (in dp): cover with its title below. While enabled it logs
 * its impression once and a tap logs the click and opens the template's song.
 */
@Composable
internal fun ItemCard(app: AppShell, template: PopularTemplate, position: Int, enabled: Boolean, rect: Rect) {
    if (enabled) {
        LaunchedEffect(template.slotId, position) {
            TelemetryHub.instance.track(AnalyticsEvents.popularTemplateImpression(template.templateBizId, position))
        }
    }
    Column(
        modifier = Modifier
            .width(rect.width.dp)
            .testTag("explore_popular_template_$position")
            .noRippleClickable(enabled = enabled) {
                TelemetryHub.instance.track(AnalyticsEvents.popularTemplateClick(template.templateBizId, position))
                app.feedController.openPopularTemplate(template.slotId)
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CachedAsyncImage(
            url = template.coverUrl,
            cacheNamespace = "cover",
            cacheKey = template.slotId,
            contentDescription = template.title,
            modifier = Modifier.size(rect.width.dp, rect.height.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
        Text(text = template.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The Explore feed: the current category's songs in columns of four, scrolled sideways; the next
 * page loads when the last column is reached. enabled lets the song rows open their song.
 */
@Composable
internal fun DisplayContent(app: AppShell, layout: AppResponsiveLayout, enabled: Boolean) {
    val columns = app.playlistStore.items.chunked(4)
    val feedColumns = remember(columns, layout, enabled) {
        ExploreFeedColumnItems(layout.listContentWidth, columns, app, enabled)
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().testTag("explore_feed"),
        contentPadding = PaddingValues(horizontal = layout.horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(columns.size) { index ->
            feedColumns.itemContent(this, index)
            if (index == columns.lastIndex && app.playlistStore.hasMore) {
                LaunchedEffect(columns.size) { app.playlistStore.loadMoreExplore() }
            }
        }
    }
}

/** One Explore feed song: 54dp cover beside its title and artist; a tap (while enabled) opens it. */
@Composable
internal fun showHomeSection(app: AppShell, song: Song, position: Int, enabled: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("explore_feed_song_$position")
            .noRippleClickable(enabled = enabled) { app.feedController.openFeedItem(song) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        CachedAsyncImage(
            url = song.coverUrl,
            cacheNamespace = "cover",
            cacheKey = song.songId ?: song.id.toString(),
            contentDescription = song.title,
            modifier = Modifier.size(54.dp).clip(RoundedCornerShape(11.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = song.title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(text = song.artist, color = AppTheme2.DarkColors.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
