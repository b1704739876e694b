package app.profile2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.AppServices

/**
 * The Create page: the entry backdrop (CreateEntrySingletons) under the pager of creation-home
 * templates (TemplatePageContent). The pager keeps clear of the bottom bar and of the minibar
 * overlay.
 */
@Composable
internal fun AppCreateView(
    app: AppShell,
    modifier: Modifier,
    bottomInset: Dp,
    minibarOverlay: Dp,
) {
    val creationHome by AppServices.instance.creationHomeSession.stateFlow.collectAsState()
    val templates = creationHome.songs
    val pagerState = rememberPagerState { templates.size }
    val selectedIds = remember { mutableStateOf(emptySet<String>()) }
    Box(modifier = modifier) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            content = CreateEntrySingletons.getCreateEntryContent(),
        )
        if (templates.isNotEmpty()) {
            val pageContent = TemplatePageContent(pagerState, templates, app, selectedIds)
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = bottomInset + minibarOverlay),
            ) { page ->
                with(pageContent) { TemplatePage(page) }
            }
        }
    }
}
