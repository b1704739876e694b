/*
 * Draws a controller's current toast either inside the caller's layout or in a non-focusable popup
 * placed over the window. HHToastPortal takes one sequence value from the controller and registers
 * it with recordTimer inside a DisposableEffect. The returned ToastEffectResult calls removeTimer
 * when the effect is disposed or its keys change. Drawing happens only while the controller has a
 * current toast and its timerValue equals this portal's value. In popup mode, PopupToastHost
 * collects the view's screen position, the display size from DeviceInfo and the status bar height,
 * and passes them to ToastPositionProvider.
 */
package dialog

import android.content.Context
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.device2.DeviceInfo

/**
 * Renders the currently visible toast of [controller].
 *
 * The toast is only drawn while the controller's current timer matches the one
 * registered by this composable. When [popupMode] is positive the toast is drawn
 * in a [Popup]; otherwise it is drawn inside the current composition.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HHToastPortal(
    controller: ToastController,
    popupMode: Int = 0,
    maxWidth: Int? = null
) {
    // Keyed on the controller, so the value stays fixed across recompositions and a new one is
    // taken only when a different controller is passed in.
    val timerValue = remember(controller) { controller.nextSequence() }

    // Because popupMode is a key, switching modes disposes the old effect, which removes the
    // timer, and then records the same value again with the new mode.
    DisposableEffect(controller, timerValue, popupMode) {
        controller.recordTimer(timerValue, popupMode)
        ToastEffectResult(controller, timerValue)
    }

    val toast = controller.currentToast
    if (toast == null) return
    // Another portal sharing this controller may hold the current timer, and in that case this one
    // draws nothing.
    if (controller.timerValue != timerValue) return

    if (popupMode > 0) {
        PopupToastHost(
            toast = toast,
            visible = controller.isVisible,
            maxWidth = maxWidth
        )
    } else {
        // Draws the toast inside the current composition, filling the available space.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true }
        ) {
            // Center is the only branch here: the toast is centred and shifted down by offsetY, or
            // up when that value is negative.
            when (val placement = toast.placement) {
                is ToastPlacement.Center -> {
                    HHToastHost(
                        message = toast.message,
                        visible = controller.isVisible,
                        showSpinner = toast.showsProgress,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(y = placement.offsetY)
                            .testTag(toast.accessibilityIdentifier)
                    )
                }
            }
        }
    }
}

/**
 * Returns null, so reading LocalToastController with no provider above it yields no controller.
 */
private fun defaultController(): ToastController? = null

/** Composition-local access to the toast controller. */
val LocalToastController = staticCompositionLocalOf<ToastController?> {
    defaultController()
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun PopupToastHost(
    toast: HHToastRequest,
    visible: Boolean,
    maxWidth: Int?
) {
    val density = LocalDensity.current
    val view = LocalView.current
    // Read on every recomposition, so the popup follows the view if it has moved on screen since
    // the last pass.
    val windowOffset = IntArray(2)
    view.getLocationOnScreen(windowOffset)

    val windowOffsetValue = IntOffset(windowOffset[0], windowOffset[1])
    val displayMetrics = view.resources.displayMetrics
    val windowSize = IntSize(
        DeviceInfo.getWidthPixels(displayMetrics),
        DeviceInfo.getHeightPixels(displayMetrics)
    )
    val statusBarHeight = statusBarHeight(view.context)

    val placement = toast.placement
    // Converts the Dp offset with the current density, for example 8.dp at density 2.5 gives 20
    // px.
    val placementOffsetY = when (placement) {
        is ToastPlacement.Center -> with(density) { placement.offsetY.roundToPx() }
    }

    // IntOffset and IntSize compare by value, so a fresh location array holding the same
    // coordinates still reuses the existing provider.
    val popupPositionProvider = remember(
        placement,
        placementOffsetY,
        windowSize,
        windowOffsetValue,
        statusBarHeight,
        maxWidth
    ) {
        ToastPositionProvider(
            placement = placement,
            verticalOffset = placementOffsetY,
            windowSize = windowSize,
            offset = windowOffsetValue,
            padding = statusBarHeight,
            maxWidth = maxWidth
        )
    }

    // The popup does not take focus, so key and back events stay with the window beneath it, and
    // turning clipping off lets it extend past the window bounds.
    Popup(
        popupPositionProvider = popupPositionProvider,
        properties = PopupProperties(
            focusable = false,
            clippingEnabled = false
        )
    ) {
        Box(
            modifier = Modifier.semantics { testTagsAsResourceId = true }
        ) {
            HHToastHost(
                message = toast.message,
                visible = visible,
                showSpinner = toast.showsProgress,
                modifier = Modifier.testTag(toast.accessibilityIdentifier)
            )
        }
    }
}

/** Remembers a toast controller bound to the composition's coroutine scope. */
@Composable
fun rememberHHToastController(): ToastController {
    val scope = rememberCoroutineScope()
    // Keyed on the composition's scope, so the same controller is kept for as long as this call
    // site stays in composition.
    return remember(scope) { ToastController(scope) }
}

private fun statusBarHeight(context: Context): Int {
    // From API 30 the top status-bar inset is read while ignoring visibility, so a hidden bar
    // still reports its height.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return context.getSystemService(WindowManager::class.java)!!
            .currentWindowMetrics
            .windowInsets
            .getInsetsIgnoringVisibility(
                WindowInsets.Type.statusBars()
            )
            .top
    }
    // Older releases fall back to the platform dimension resource, where an id of 0 means it was
    // not found and the height becomes 0.
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        context.resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}
