/*
 * Shared dark bottom-sheet pieces: a modal sheet host, its drag handle and a round-icon action
 * item. The host works out whether the keyboard is up from the IME inset. Its confirmValueChange
 * gate reads that flag through updated state holders, so a request to reach Hidden while the
 * keyboard is up only closes the keyboard and is refused. The same SheetState drives
 * ModalBottomSheet and is handed to the caller's content lambda. The drag handle and action item
 * are fixed-size white-on-dark layouts.
 */
package app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dialog.DeveloperInteractionHost
import dialog.HHToastPortal
import dialog.LocalToastController

/**
 * Host chung cho toàn bộ BottomSheet.
 * Tự xử lý:
 * - Bàn phím mở => không đè Hide/Expand lên toàn bộ sheet như behavior mặc định
 * - Chỉ cho Hide/Dismiss sau khi bàn phím đã đóng
 * - Swipe xuống trong lúc có IME => hide keyboard trước, chưa đóng sheet
 * - Swipe xuống khi keyboard đã đóng => đóng sheet bình thường
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable

fun HHBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    isDismissable: Boolean = true,
    imeAware: Boolean = true,
    imeOverride: Boolean = false,
    onDismissAction: () -> Unit = {},
    skipPartiallyExpanded: Boolean = false,
    containerColor: Color = Color(0xFF111114),
    scrimColor: Color = Color.Black.copy(alpha = 0.45f),
    cornerRadius: Int = 28,
    showDragHandle: Boolean = true,
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    testTag: String? = null,
    windowInsets: WindowInsets? = null,

    content: @Composable ColumnScope.(sheetState: SheetState) -> Unit
) {
    // Density turns the IME inset into pixels, and a bottom inset of 0 px counts as no keyboard
    // unless imeOverride is set.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // ===== CORE LOGIC =====
    val isKeyboardVisible = imeAware &&
            (WindowInsets.ime.getBottom(density) > 0 || imeOverride)

    // These holders let the remembered gate below read the newest keyboard flag, dismiss flag and
    // callback on each call, without building a new lambda when those values change.
    val keyboardVisibleState = rememberUpdatedState(isKeyboardVisible)
    val isDismissableState = rememberUpdatedState(isDismissable)
    val onDismissActionState = rememberUpdatedState(onDismissAction)

    // The keys are the holder objects and CompositionLocals rather than their values, so a change
    // in keyboard state alone does not rebuild the gate.
    val confirmValueChange = remember(
        keyboardVisibleState,
        focusManager,
        softwareKeyboardController,
        onDismissActionState,
        isDismissableState
    ) {
        { targetValue: SheetValue ->
            if (targetValue != SheetValue.Hidden) {
                // Moves to expanded or partially expanded states are never blocked.
                true
            } else {
                // Example: the keyboard is open and the user swipes down, so the target is Hidden.
                // Focus is cleared, the keyboard is asked to hide, onDismissAction runs, and false
                // keeps the sheet open. A second swipe after the keyboard has closed reaches the
                // branch below.
                if (keyboardVisibleState.value) {
                    focusManager.clearFocus(force = true)
                    softwareKeyboardController?.hide()
                    // Runs only on this keyboard-closing path, not when the sheet really closes.
                    onDismissActionState.value.invoke()
                    false
                } else {
                    // With the keyboard closed, hiding is allowed only while isDismissable is
                    // true, and Hidden is always refused while it is false. When imeAware is
                    // false, this is the only check.
                    isDismissableState.value
                }
            }
        }
    }

    // When skipPartiallyExpanded is true, the sheet opens straight to full height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = skipPartiallyExpanded,
        confirmValueChange = confirmValueChange
    )

    // ===== UI PARAMS =====
    val shape = RoundedCornerShape(
        topStart = cornerRadius.dp,
        topEnd = cornerRadius.dp,
        bottomStart = 0.dp,
        bottomEnd = 0.dp
    )

    // onDismiss is passed as onDismissRequest, so a swipe that the gate refuses does not reach it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        sheetMaxWidth = sheetMaxWidth,
        shape = shape,
        containerColor = containerColor,
        contentColor = Color.White,
        scrimColor = scrimColor,
        dragHandle = if (showDragHandle) {
            { HHDragHandle() }
        } else null,
        contentWindowInsets = { windowInsets ?: BottomSheetDefaults.windowInsets },
        content = {
                  DeveloperInteractionHost {
                      // Content gets the same SheetState the sheet uses, so it can read or change
                      // the sheet's position. The toast portal below is drawn in the sheet only
                      // when LocalToastController provides a controller.
                      content(sheetState)
                  }
                  // Toast host PHẲNG cho BottomSheet (đặt trong slot content của sheet)
                  val toast = LocalToastController.current
                  toast?.let { HHToastPortal(controller = it, popupMode = 50) }

        }
    )
}


/**
 * Centered 44 by 4 dp translucent pill with 10 dp above and 6 dp below, used only when
 * showDragHandle is true.
 */
@Composable
internal fun HHDragHandle() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color.White.copy(alpha = 0.35f))
        )
    }
}


/**
 * Vertical tile with a 58 dp white circle holding the icon above a white label, and the whole
 * column is a single click target.
 */
@Composable
fun HHSheetActionItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit
) {
    Column(
        modifier = modifier
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .width(58.dp)
                .height(58.dp)
                .clip(CircleShape)
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // The icon is centered in the circle and clipped to its round shape.
            icon()
        }

        // The label sits 10 dp below the circle.
        Text(
            text = label,
            modifier = Modifier.padding(top = 10.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
