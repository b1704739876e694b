/*
 * Consumes every pointer change until cancelled, so touches stop at the splash rather than
 * reaching content beneath.
 */
package app.splash

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.drainPointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change -> change.consume() }
    }
}
