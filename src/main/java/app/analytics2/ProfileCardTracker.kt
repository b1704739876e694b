/*
 * Tracks profile content cards per account and tab, logging each card's impression once until the
 * next reset, and logging tab switches after the first. trackTabView sets the current tab and
 * resets all state when the account changes. trackImpressions must be called repeatedly to turn
 * one second of continuous visibility into an impression. Clicks are sent only for cards in the
 * current tab. shownCardIds lasts until an account reset, while pending timers in impressionTimes
 * are cleared on pause or tab change.
 */
package app.analytics2

class ProfileCardTracker {
    private var accountId: String = ""
    private var currentTab: String? = null
    private val shownCardIds = linkedSetOf<String>()
    private val impressionTimes = linkedMapOf<String, Long>()

    fun resetForAccount(accountId: String) {
        this.accountId = accountId
        currentTab = null
        shownCardIds.clear()
        impressionTimes.clear()
    }

    fun trackImpressions(cards: List<ProfileTelemetryCard>, nowMillis: Long, isResumed: Boolean) {
        // When not resumed, pending timers are dropped so paused time never counts toward an
        // impression; cards already shown stay recorded.
        if (!isResumed) {
            impressionTimes.clear()
            return
        }
        val visibleCards = cards.filter { it.listType == currentTab && it.contentId.isNotBlank() }
        val visibleIds = visibleCards.map { it.cardKey() }.toSet()
        // Dropping the timers of cards no longer visible makes visibility continuous: a card that
        // leaves and comes back starts timing again from zero.
        impressionTimes.keys.retainAll(visibleIds)
        visibleCards.forEach { card ->
            val cardKey = card.cardKey()
            if (cardKey in shownCardIds) return@forEach
            // The first call that sees a card stores nowMillis. For example, if a card is first
            // seen at 5000, a call at 5800 logs nothing and a call at 6000 logs it, so the event
            // fires only on a later call.
            val firstVisibleAt = impressionTimes.getOrPut(cardKey) { nowMillis }
            // A card counts as seen once it has stayed visible for at least one second.
            if (nowMillis - firstVisibleAt >= 1000L) {
                shownCardIds.add(cardKey)
                impressionTimes.remove(cardKey)
                ProfileEvents.logEvent(
                    id = "content_card_impression",
                    type = EventType.Exposure,
                    values = card.toParams(),
                    page = ProfileEvents.pageParams("profile_self")
                )
            }
        }
    }

    fun trackClick(card: ProfileTelemetryCard) {
        buildClickEvent(card)?.let(TelemetryHub::track)
    }

    /**
     * Returns null for a blank content id or a card outside the current tab; trackClick sends only
     * non-null results.
     */
    fun buildClickEvent(card: ProfileTelemetryCard): BusinessTelemetryEvent? {
        if (card.contentId.isBlank() || card.listType != currentTab) return null
        return BusinessTelemetryEvent(
            eventId = "content_card_click",
            type = EventType.Click,
            dimensions = card.toParams(),
            pageParams = ProfileEvents.pageParams("profile_self")
        )
    }

    /**
     * An account change resets everything first, and repeating the current tab does nothing. The
     * first tab after a reset only becomes current, without logging. Switching tabs clears pending
     * timers so they do not carry over, and a negative index is sent as 0.
     */
    fun trackTabView(accountId: String, tab: String, index: Int) {
        if (this.accountId != accountId) {
            resetForAccount(accountId)
        }
        if (currentTab == tab) return
        val previousTab = currentTab
        currentTab = tab
        impressionTimes.clear()
        if (previousTab == null) return
        ProfileEvents.logEvent(
            id = "profile_tab_view",
            type = EventType.Exposure,
            values = mapOf(
                "c1" to "music",
            "c2" to tab,
            "c3" to index.coerceAtLeast(0).toString()
        ),
            page = ProfileEvents.pageParams("profile_self")
        )
    }
}
