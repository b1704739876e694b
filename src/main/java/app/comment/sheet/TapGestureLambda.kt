/*
 * Runs detectTapGestures on a given PointerInputScope and calls the stored callback on every tap,
 * without passing it the tap position.
 */
package app.comment.sheet

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

class TapGestureLambda(private val onTap: () -> Unit) {
    suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { offset -> invokeOnTap(onTap, offset) })
    }

    private fun invokeOnTap(function: () -> Unit, offset: Offset) {
        function()
    }
}
