/*
 * Draws one page of a template carousel: the page picks its template by wrapping its index, then
 * shrinks, fades and shifts as it moves away from the current page. Selecting it logs analytics
 * and starts the draft composer with that template. Every page shares the pager state, template
 * list, app shell and set of selected card keys passed in at construction.
 */
package app.profile2

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import app.lyrics.editor.PagerMath
import dialog.keyedInteraction
import music.create.CreationHomeTemplate
import kotlin.math.abs

/** How far a neighbouring page is drawn toward the centre, at one page away. */
private val cornerRadius = 32.dp

internal class TemplatePageContent(
    private val pagerState: PagerState,
    private val templates: List<CreationHomeTemplate>,
    private val appShell: AppShell,
    private val selectedIds: MutableState<Set<String>>,
) {
    @Composable
    fun PagerScope.TemplatePage(
        page: Int,
    ) {
        // Signed distance from the current scroll position, clamped to one page; with current page
        // 3 and fraction 0.25, page 4 gets -0.75.
        val pageOffset = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
        .coerceIn(-1f, 1f)
        val pageProgress = abs(pageOffset)
        // Scale goes from 1 at the centre down to about 0.85 one page away; progress 0.75 gives
        // about 0.8875.
        val scale = 1f - 0.14999998f * pageProgress
        val template = templates[PagerMath.wrapPageIndex(page, templates.size)]
        // The interaction key is relative to the settled page, so it names the slot position and
        // not the template.
        val pageModifier = Modifier
            .keyedInteraction(
                key = "template-slot:${page - pagerState.settledPage}",
            )
            .graphicsLayer {
                applyPageTransform(scale, pageOffset, pageProgress)
            }
        TemplatePageScaffold(
            template = template,
            modifier = pageModifier,
            onAddPageId = { selectedIds.addPageId(template) },
            onSelectTemplate = { onTemplateSelected(page, templates, template, appShell) },
        )
    }

    private fun GraphicsLayerScope.applyPageTransform(
        scale: Float,
        pageOffset: Float,
        pageProgress: Float,
    ) {
        this.scaleX = scale
        this.scaleY = scale
        this.translationX = when {
            // A page before the current one (positive offset) shifts right and a page after it
            // shifts left, up to 32 dp.
            pageOffset > 0f -> cornerRadius.toPx() * pageProgress
            pageOffset < 0f -> -cornerRadius.toPx() * pageProgress
            else -> 0f
        }
        // Alpha drops from 1 at the centre to 0.5 one page away.
        this.alpha = 1f - 0.5f * pageProgress
        this.transformOrigin = TransformOrigin.Center
    }

    private fun MutableState<Set<String>>.addPageId(template: CreationHomeTemplate) {
        // Assigns a new set rather than mutating the old one, so readers of the state see the
        // change; a key already present leaves the contents unchanged.
        value = value + template.cardKey
    }

    private fun onTemplateSelected(
        page: Int,
        templates: List<CreationHomeTemplate>,
        template: CreationHomeTemplate,
        appShell: AppShell,
    ) {
        // The position is one-based over wrapped template indices, so repeated pages of the same
        // template report the same position.
        val position = PagerMath.wrapPageIndex(page, templates.size) + 1
        TelemetryHub.track(AnalyticsEvents.templateSelect(template.templateId, position, "create_entry"))
        // The select event is tracked before the composer starts, and the applied and
        // template-create events after it.
        appShell.draftComposer.startTemplateComposer(template.prompt, template.isInstrumental, template.templateId)
        TelemetryHub.track(AnalyticsEvents.templateApplied(template.templateId, position))
        TelemetryHub.track(
            AnalyticsEvents.createTemplateEvent(
                name = "template",
                templateId = template.templateId,
            ),
        )
    }
}
