/*
 * Builds guest-shell and auth analytics events. Each event has an id, a type code and parameters
 * c1, optional c2, and a fixed c3.
 */
package app.navigation

object GuestAuthAnalytics {
    /**
     * When c2 is null it is left out of the map, so single-argument events carry only c1 and c3.
     */
    private fun event(eventId: String, eventType: String, c1: String, c2: String? = null): GuestAuthAnalyticsEvent =
        GuestAuthAnalyticsEvent(
            eventId = eventId,
            eventType = eventType,
            params = buildMap {
                put("c1", c1)
                c2?.let { put("c2", it) }
                // Every event gets the same c3 value, whatever the caller passes.
                put("c3", "mainland")
            }
        )

    fun appShellExposure(): GuestAuthAnalyticsEvent =
        event("guest_app_shell_exposure", "EXP", "guest", "explore")

    fun authGateRequested(source: String): GuestAuthAnalyticsEvent =
        event("auth_gate_requested", "CLK", source)

    /**
     * Here result goes in c1 and source in c2, whereas authGateRequested puts source in c1.
     */
    fun authFlowResult(result: String, source: String): GuestAuthAnalyticsEvent =
        event("auth_flow_result", "SYS", result, source)

    fun guestApiUnauthorized(): GuestAuthAnalyticsEvent =
        event("guest_anonymous_api_401", "SYS", "create_submit", "auto_resume")

    fun autoResume(result: String): GuestAuthAnalyticsEvent =
        event("create_auto_resume", "SYS", result)

    fun duplicateSubmitBlocked(): GuestAuthAnalyticsEvent =
        event("create_duplicate_submit_blocked", "CLK", "authorization_pending", "create_submission")

    fun accountContextRefresh(result: String): GuestAuthAnalyticsEvent =
        event("create_account_context_refresh", "SYS", result)
}
