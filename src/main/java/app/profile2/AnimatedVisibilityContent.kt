/*
 * Shows the creation-result body inside an AnimatedVisibility whose visibility follows a
 * caller-owned MutableTransitionState, sliding and fading it in and out. The body is built from
 * the shared song state and the app shell.
 */
package app.profile2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalView
import app.home2.Song

internal class AnimatedVisibilityContent(
	private val transitionState: MutableTransitionState<Boolean>,
	private val sharedState: MutableState<Song?>,
	private val appShell: AppShell
) : (@Composable () -> Unit) {
	/**
	 * The slide functions receive the content's full height, so returning it unchanged makes the
	 * content enter from, and leave to, one full height below its resting position.
	 */
	private fun enterOffset(it: Int): Int = it

	private fun exitOffset(it: Int): Int = it

	@Composable
	override fun invoke() {
		val view = LocalView.current
		// Keyed on Unit, so DialogWindowAnimationSuspend runs once per entry into composition and
		// not on each recomposition.
		LaunchedEffect(Unit) {
			DialogWindowAnimationSuspend(view)()
		}

		val slideIn = slideInVertically(initialOffsetY = ::enterOffset)
		val fadeInState: EnterTransition = fadeIn()

		val slideOut = slideOutVertically(
			targetOffsetY = ::exitOffset
		)

		AnimatedVisibility(
			visibleState = transitionState,
			enter = slideIn + fadeInState,
			exit = slideOut + fadeOut(),
			content = { AnimatedVisibilityBody(sharedState, appShell) }
		)
	}
}
