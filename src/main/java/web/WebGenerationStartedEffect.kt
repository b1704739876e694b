/*
 * Remembers the latest non-blank URL and passes it to a callback once loading has stopped and the
 * target is validated. By default the callback hands the URL to foreground push delivery. A blank
 * or null URL leaves any pending URL in place.
 */
package web

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.push.ForegroundPushBridge
import app.push.PushMessage

@Composable
fun WebGenerationStartedEffect(
    observedUrl: String?,
    isLoading: Boolean,
    hasValidatedTarget: Boolean,
    onUrlReady: (String) -> Unit = { url ->
        ForegroundPushBridge.tryForegroundDeliver(PushMessage.fromUrl(url))
    },
) {
    val pendingUrlState = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(observedUrl) {
        if (!observedUrl.isNullOrBlank()) {
            pendingUrlState.pendingUrl = observedUrl
        }
    }

    val pendingUrl = pendingUrlState.pendingUrl
    LaunchedEffect(pendingUrl, isLoading, hasValidatedTarget) {
        val readyUrl = pendingUrlState.pendingUrl ?: return@LaunchedEffect
        if (!isLoading && hasValidatedTarget) {
            // Cleared before the callback, so the key change relaunches this effect but it returns
            // early instead of delivering the same URL twice.
            pendingUrlState.pendingUrl = null
            onUrlReady(readyUrl)
        }
    }
}

private var MutableState<String?>.pendingUrl: String?
    get() = value
    set(value) {
        this.value = value
    }
