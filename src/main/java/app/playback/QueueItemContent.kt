/*
 * Renders one row of an indexed lazy list. It records whether scope and index changed and may skip
 * the row. Otherwise it looks up the item, remembers a click action for it and passes both to
 * PlaybackQueueSheet.showQueueRow. Each start group call must stay paired with its end call.
 */
package app.playback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class QueueItemContent(
    private val items: List<QueueSheetItem>,
    private val enabled: Boolean,
    private val onItemClick: (QueueSheetItem) -> Unit,
    private val onAction: (QueueSheetItem) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Skip the row when neither the scope nor the index changed.
        var dirty = changed
        // The composer compares scope only if changed has no bit of 6 set, adding 4 when scope
        // changed and 2 when not.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The same check for index under 0x30 adds 32 when it changed and 16 when not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the 0x93 bits of dirty equal 146 and the composer is skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1091073711,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
            )
        }
        // Throws if index lies outside items.
        val item = items[index]
        composer.startReplaceGroup(1772925693)
        val slotKey = "queue-slot:$index"
        val isCompact = enabled
        composer.startReplaceGroup(-1633490746)
        // The click action is rebuilt only when onItemClick or item changed or nothing is stored
        // yet; otherwise the stored instance is reused.
        val invalid = composer.changed(onItemClick) or
            composer.changed(item)
        var cached = composer.rememberedValue()
        if (invalid || (cached == Composer.Companion.Empty)) {
            cached = ItemClickAction(onItemClick, item)
            composer.updateRememberedValue(cached)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = cached as () -> Unit
        composer.endReplaceGroup()
        PlaybackQueueSheet.showQueueRow(
            item = item,
            slotKey = slotKey,
            isCompact = isCompact,
            onClick = onClick,
            onAction = onAction,
            composer = composer,
            changed = 0,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
