/*
 * Reports a templateShown event for the template on a given pager page, tagged with the
 * create_entry source.
 */
package app.profile2

import app.analytics2.AnalyticsEvents
import app.analytics2.TelemetryHub
import kotlinx.coroutines.CoroutineScope
import music.create.CreationHomeTemplate

private suspend fun CoroutineScope.logTemplatePageSuspend(
    templates: List<CreationHomeTemplate>,
    page: Int,
) {
    // A page outside the list returns without tracking; position is one-based, so page 0 reports
    // 1.
    val template = templates.getOrNull(page) ?: return
    TelemetryHub.track(
        AnalyticsEvents.templateShown(
            templateId = template.templateId,
            position = page + 1,
            source = "create_entry",
        )
    )
}
