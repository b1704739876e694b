/*
 * Holds the profile cards shown in tabs, a key index over them and layout data for the tab area,
 * and reports tab views and card clicks through a ProfileCardTracker. setItems fills both the list
 * and the index that findItem, selectItem and createDisposer read, so it must run before any
 * lookup can succeed. selectItem reports the tab view and the click right away. createDisposer
 * reports the view now and returns a callback that sends the click later.
 */
package app.download

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import app.analytics2.BusinessTelemetryEvent
import app.analytics2.ProfileCardTracker
import app.analytics2.ProfileTelemetryCard
import app.analytics2.TelemetryHub
import kotlin.jvm.internal.Ref

class TabLayoutState {
    private var bounds: Rect = Rect.Zero
    private var height: Float = 0f
    private var accountId: String = ""
    private val tabTracker: ProfileCardTracker = ProfileCardTracker()
    /**
     * Changed only together with itemsByKey through setItems, so the two always match.
     */
    private var items: List<ProfileTelemetryCard> = emptyList()
    private var width: Float = 0f
    /**
     * Keys take the form listType:contentId, so tab songs with id 42 gives songs:42.
     */
    private var itemsByKey: Map<String, ProfileTelemetryCard> = emptyMap()
    /**
     * Exposed through getCache for callers to fill; nothing in this class reads or writes it.
     */
    private val cache: MutableMap<String, LayoutCoordinates> = LinkedHashMap()

    // Sends the pending click event at most once.
    private fun disposeOnce(ref: Ref.BooleanRef, event: BusinessTelemetryEvent?) {
        if (!ref.element && event != null) {
            ref.element = true
            TelemetryHub.track(event)
        }
    }

    public fun findItem(tab: String, id: String): ProfileTelemetryCard? {
        return this.itemsByKey.get("$tab:$id")
    }

    public fun selectItem(tab: String, id: String) {
        // Counts only items whose listType equals tab, so an unknown tab reports zero.
        val count = this.items.count { it.listType == tab }

        // Reports the view of the target tab for the stored account, with the target tab's item count.
        this.tabTracker.trackTabView(this.accountId, tab, count)
        val item = this.findItem(tab, id)

        // When the id is not found, no click is reported, but the tab view above has already been
        // sent.
        if (item != null) {
            this.tabTracker.trackClick(item)
        }
    }

    public fun getHeight(): Float {
        return this.width
    }

    public fun getItems(): List<ProfileTelemetryCard> {
        return this.items
    }

    public fun getItemsByKey(): Map<String, ProfileTelemetryCard> {
        return this.itemsByKey
    }

    public fun getCache(): MutableMap<String, LayoutCoordinates> {
        return this.cache
    }

    public fun getWidth(): Float {
        return this.height
    }

    public fun getBounds(): Rect {
        return this.bounds
    }

    public fun getTabTracker(): ProfileCardTracker {
        return this.tabTracker
    }

    public fun createDisposer(tab: String, id: String): () -> Unit {
        val count = this.items.count { it.listType == tab }

        this.tabTracker.trackTabView(this.accountId, tab, count)
        val item = this.findItem(tab, id)
        // Built now from the current items, so later setItems calls do not change what the
        // callback sends.
        var event: BusinessTelemetryEvent? = null

        if (item != null) {
            event = this.tabTracker.buildClickEvent(item)
        }

        // The flag lives in a Ref captured by the lambda. Repeated calls of one callback therefore
        // send the event once, while each createDisposer call gets its own flag.
        val disposed = Ref.BooleanRef()
        return { this.disposeOnce(disposed, event) }
    }

    public fun setBounds(value: Rect) {
        this.bounds = value
    }

    public fun setHeight(value: Float) {
        this.width = value
    }

    public fun setItems(value: List<ProfileTelemetryCard>) {
        this.items = value
        // When two cards share listType and contentId, the later one in the list takes the key.
        this.itemsByKey = value.associateBy { "${it.listType}:${it.contentId}" }
    }

    public fun setAccountId(value: String) {
        this.accountId = value
    }

    public fun setWidth(value: Float) {
        this.height = value
    }
}
