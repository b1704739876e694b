/*
 * Builds profile telemetry events and the string values they carry. Page parameters start from
 * PageContextHolder, get an explicit page name layered on top, and have the five key fields
 * defaulted to empty strings. logEvent wraps everything in a BusinessTelemetryEvent for
 * TelemetryHub.track, which merges the current page context again underneath the event's own
 * parameters. The remaining helpers turn membership state, AppError subclasses and text length
 * into values for the c-numbered fields.
 */
package app.analytics2

object ProfileEvents {
    fun isSelfProfile(): Boolean {
        // self/other 用页面名区分。
        return PageContextHolder.getCurrentParams()["page_name"] == "profile_self"
    }

    /**
     * Later maps win in Kotlin's map plus, so each key field is "" only when the context lacks it.
     * Example: pageName "profile_self" with a context of {enter_from: "feed"} gives page_name
     * profile_self, tab_name me, enter_from feed, and "" for the other two. A blank pageName keeps
     * the context's own page_name.
     */
    fun pageParams(pageName: String): Map<String, String> {
        // 显式 page_name 只补充本事件页面语义，来源字段继续从 PageContextHolder 继承。
        val keyParams = mapOf(
            "tab_name" to "",
            "page_name" to "",
            "enter_from_tab" to "",
            "enter_from_page" to "",
            "enter_from" to "",
        )
        val base = PageContextHolder.getCurrentParams()
        val withPageName = if (pageName.isBlank()) base else base + ("page_name" to pageName)
        val withTabName = if (pageName == "profile_self") {
            withPageName + ("tab_name" to "me")
        } else {
            withPageName
        }
        return keyParams + withTabName
    }

    fun logEvent(
        id: String,
        type: EventType,
        values: Map<String, String?>,
        page: Map<String, String?>,
    ) {
        TelemetryHub.track(
            BusinessTelemetryEvent(
                eventId = id,
                type = type,
                dimensions = values,
                pageParams = page,
            ),
        )
    }

    fun logSettingsAction(
        name: String,
        action: String,
        from: String,
        to: String,
        success: Boolean,
        page: Map<String, String?>,
    ) {
        logEvent(
            id = "settings_action",
            type = EventType.Click,
            values = mapOf(
                "c1" to name,
                "c2" to action,
                "c3" to from,
                "c4" to to,
                "c5" to if (success) "success" else "failed",
            ),
            page = page,
        )
    }

    /**
     * The page parameters are always built for profile_self, so tab_name is "me" whatever page is
     * current.
     */
    fun logProfileAction(
        action: String,
        targetPage: String,
        memberState: String,
        pointBalance: String,
    ) {
        logEvent(
            id = "profile_action",
            type = EventType.Click,
            values = mapOf(
                "c1" to action,
                "c2" to targetPage,
                "c3" to memberState,
                "c4" to pointBalance,
            ),
            page = pageParams("profile_self"),
        )
    }

    /**
     * The checks run in order, so an unknown state beats an inactive membership. Only a tier equal
     * to PRO, after trimming and ignoring case, gives "pro"; an active member with any other tier,
     * including a blank one, gives "standard".
     */
    fun membershipTier(isKnown: Boolean, isMembershipActive: Boolean, tier: String): String {
        if (!isKnown) return "unknown"
        if (!isMembershipActive) return "non_member"
        return when (tier.trim().uppercase()) {
            "PRO" -> "pro"
            else -> "standard"
        }
    }

    /**
     * This when has no else branch, so a new AppError subclass needs a branch here for it to
     * compile. An HTTP 404 becomes "http_404", and a blank business code becomes "unknown".
     */
    fun errorReason(error: app.share.result.AppError): String {
        return when (error) {
            is app.share.result.AppError.UnauthorizedError -> "unauthorized"
            is app.share.result.AppError.AccountDeactivated -> "account_deactivated"
            is app.share.result.AppError.NetworkError -> "network"
            is app.share.result.AppError.HttpError -> "http_${error.status}"
            is app.share.result.AppError.ApiBusiness -> error.code.ifBlank { "unknown" }
            is app.share.result.AppError.ValidationError -> "validation"
            is app.share.result.AppError.UnknownError -> "unknown"
        }
    }

    /**
     * Counts code points rather than UTF-16 units. A low surrogate that directly follows a high
     * surrogate is skipped, so a surrogate pair counts once, while an unpaired surrogate counts as
     * one. For example, "a😀" has length 3 but returns 2.
     */
    fun countCharacters(text: String): Int {
        var count = 0
        var index = 0
        while (index < text.length) {
            val char = text[index]
            if (char.isLowSurrogate() && index > 0 && text[index - 1].isHighSurrogate()) {
                index++
                continue
            }
            count++
            index++
        }
        return count
    }
}
