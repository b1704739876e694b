/*
 * Slides content in from the right and out past it, following the visible flag and predictive back
 * gestures. A launched effect and the predictive handler both move one translationX Animatable,
 * while isContentVisible keeps the content composed until the slide-out ends. onResult reports
 * whether the page is still on screen.
 */
package dialog

import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import app.design.noRippleClickable

/**
 * 推入式遮罩页的平移动画与返回手势驱动。
 */
@Composable
fun showOverlay(
    visible: Boolean,
    onBack: () -> Unit,
    dismissible: Boolean = true,
    onResult: (Boolean) -> Unit = {},
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
    ) {
        val density = LocalDensity.current
        // Width plus 100dp places the page fully off-screen; at 360dp and density 2 this is 920px.
        val maxWidthPx = with(density) { (maxWidth + 100.dp).toPx() }
        // The start value is chosen only on first composition, and later width changes reach the
        // offset through the effect below.
        val translationX = remember {
            Animatable(if (visible) 0f else maxWidthPx)
        }
        var isContentVisible = remember { mutableStateOf(visible) }
        SideEffect {
            onResult(visible || isContentVisible.value)
        }
        // A new visible value cancels a running slide and starts the opposite one from the current
        // offset.
        LaunchedEffect(visible, maxWidthPx) {
            if (visible) {
                isContentVisible.value = true
                if (translationX.value != 0f) {
                    translationX.animateTo(0f, tween(180))
                }
            } else {
                if (translationX.value != maxWidthPx) {
                    translationX.animateTo(maxWidthPx, tween(180))
                }
                // This is reached only when the slide-out finishes, so the content stays composed
                // during the animation.
                isContentVisible.value = false
            }
        }
        // Enabled only while the page is visible, composed and dismissible; collect returns when
        // the gesture commits, and then the page finishes sliding out before onBack runs.
        PredictiveBackHandler(visible && isContentVisible.value && dismissible) {
            try {
                it.collect(BackProgressEmitter(translationX, maxWidthPx))
                translationX.animateTo(maxWidthPx, tween(180))
                onBack()
            } catch (e: CancellationException) {
                // 手势取消时将页面弹回原位，不受协程取消影响
                withContext(NonCancellable) {
                    translationX.animateTo(0f, tween(180))
                }
            }
        }
        // 退出动画期间拦截返回键
        BackHandler(
            enabled = isContentVisible.value && !visible,
            onBack = ::onDismissed
        )
        val mask = if (visible || isContentVisible.value) {
            Modifier.noRippleClickable(visible, ::onCancel)
        } else {
            Modifier
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Reading the value inside the layer block updates the offset each frame
                    // without recomposing the content.
                    this.translationX = translationX.value
                }.then(mask)
        ) {
            if (isContentVisible.value) {
                content()
            }
        }
    }
}

private fun onDismissed() {
}

private fun onCancel() {}
