package dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.semantics.SemanticsPropertyKey

// Private semantics keys for interaction metadata (NOT native testTag)
private val InteractionKey = SemanticsPropertyKey<String>("DeveloperInteractionKey")
/**
 * Holds a lambda instead of a fixed index, so each query runs the lookup again. Its shape matches
 * the findIndex parameter of findItemIndex.
 */
private val IndexForKey = SemanticsPropertyKey<(String) -> Int>("DeveloperInteractionIndexForKey")
/**
 * The value type is nullable, so an entry can record that no anchor was given. This matches the
 * null default of the anchor parameter in keyedInteraction.
 */
private val AnchorKey = SemanticsPropertyKey<Anchor?>("DeveloperInteractionAnchor")
private val TopInsetKey = SemanticsPropertyKey<Float>("DeveloperInteractionTopInset")
/**
 * Keys compare by instance, so each name string only labels its entry.
 */
private val SurfaceKey = SemanticsPropertyKey<Boolean>("DeveloperInteractionSurface")

// BottomSheet dismiss actions metadata
private val DismissActionKey = SemanticsPropertyKey<(String, String?, Boolean, Boolean) -> Unit>("DeveloperInteractionDismissAction")
private val DismissIdKey = SemanticsPropertyKey<String>("DeveloperInteractionDismissId")
/**
 * This action takes no arguments, unlike the four-parameter dismiss action above. It matches the
 * action passed to sheetDismiss.
 */
private val SheetDismissKey = SemanticsPropertyKey<() -> Unit>("DeveloperInteractionSheetDismiss")

// Item identity for scroll operations
private val ScrollToKey = SemanticsPropertyKey<String>("DeveloperInteractionScrollToKey")
/**
 * The page is read through a lambda, so the current value is fetched each time it is queried. The
 * shape matches the index parameter of pager.
 */
private val PageIndexKey = SemanticsPropertyKey<() -> Int>("DeveloperInteractionPageIndex")

// Pager page moves
private val MovePagesKey = SemanticsPropertyKey<(Int, Int) -> Unit>("DeveloperInteractionMovePages")

// Programmatic text input support
private val ProgrammaticTextKey = SemanticsPropertyKey<() -> String?>("DeveloperInteractionProgrammaticText")

// Scroll identity for scrollable containers
private val ScrollIdentityKey = SemanticsPropertyKey<String>("DeveloperInteractionScrollIdentity")

// ============================================================
// Marker Modifiers
// ============================================================
// The markers below currently leave the modifier unchanged.

/**
 * Marks a composable as interactable for DeveloperInteractions.
 */
fun Modifier.markInteractive(): Modifier = this

/**
 * Associates a key and an optional anchor with a composable for DeveloperInteractions.
 */
fun Modifier.keyedInteraction(
    key: String?,
    anchor: Anchor? = null,
    onInteract: (() -> Unit)? = null
): Modifier = this

/**
 * Supplies the lookup used to compute the scroll index for a key.
 */
fun Modifier.findItemIndex(
    findIndex: (String) -> Int
): Modifier = this

/**
 * Groups multiple composables under a single key.
 */
fun Modifier.groupedByKey(
    key: String
): Modifier = this

/**
 * Supplies the current page index and the page move action of a pager.
 */
fun Modifier.pager(
    index: () -> Int,
    move: (Int, Int) -> Unit
): Modifier = this

/**
 * Marks a link that dismisses the sheet.
 */
fun Modifier.dismissOnLinkClick(
    id: String?
): Modifier = this

/**
 * Marks a button as a BottomSheet dismiss trigger by ID.
 */
fun Modifier.dismissById(
    id: String
): Modifier = this

/**
 * Associates this composable with a BottomSheet dismiss action.
 */
fun Modifier.dismissAction(
    action: (String, String?, Boolean, Boolean) -> Unit
): Modifier = this

/**
 * Marks the current composable as a scroll container.
 */
fun Modifier.scrollContainer(): Modifier = this

/**
 * Marks content as a sheet dismiss action with the given ID.
 */
fun Modifier.sheetDismiss(
    id: String,
    action: () -> Unit
): Modifier = this

/**
 * Sets the top inset for floating headers/toolbars.
 */
fun Modifier.topInset(
    topInset: Float
): Modifier = this

/**
 * Marks the root of a page or overlay, the scope the DeveloperInteractions look up keys in.
 */
fun Modifier.pageInteraction(): Modifier = this

/**
 * Supplies the action that scrolls this container to the item with a key. The action gets the key,
 * the offset within the item, the axis ("x" or "y") and a completion that takes null on success or
 * a failure message.
 */
fun Modifier.scrollToKey(
    action: (key: String, offset: Float, axis: String, complete: (String?) -> Unit) -> Unit
): Modifier = this

/**
 * Call form of the markers above that takes the modifier as its first argument.
 */
object DeveloperInteractionModifiers {
    fun pageInteraction(modifier: Modifier): Modifier = modifier.pageInteraction()

    fun markInteractive(modifier: Modifier): Modifier = modifier.markInteractive()

    fun interactive(modifier: Modifier): Modifier = modifier.markInteractive()

    fun key(modifier: Modifier, key: String?): Modifier = modifier.keyedInteraction(key)

    fun findItemIndex(modifier: Modifier, findIndex: (String) -> Int): Modifier =
        modifier.findItemIndex(findIndex)

    fun dismissAction(
        modifier: Modifier,
        action: (key: String, offset: Float, axis: String, complete: (String?) -> Unit) -> Unit
    ): Modifier = modifier.scrollToKey(action)

    /**
     * Supplies the settled page and the action that moves the pager by an offset; the action
     * reports null on success or a failure message.
     */
    fun movePages(
        modifier: Modifier,
        settledPage: () -> Int,
        onMove: (offset: Int, onResult: (String?) -> Unit) -> Unit
    ): Modifier = modifier

    fun dismissSheet(modifier: Modifier, id: String?): Modifier = modifier.dismissOnLinkClick(id)
}

/**
 * Hosts the DeveloperInteractions of one window (activity, dialog or sheet): test tags inside it
 * are exposed as resource ids.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DeveloperInteractionHost(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        propagateMinConstraints = true
    ) {
        content()
    }
}
