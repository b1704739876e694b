package app.splash

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Slogan rotation text and fade alphas as pure functions of elapsed milliseconds.
 *
 * After the first slogan is held, each cycle erases up to four characters before the
 * first space one per step, pauses, switches to the next slogan and types them back in.
 */
object SloganRotator {
    private val TRANSITION_EASE = CubicBezierEasing(0.32f, 0.94f, 0.6f, 1f)

    // First-slogan hold: 1.6s; each following cycle lasts 1.66s.
    private const val INITIAL_HOLD_MS = 1_600L
    private const val CYCLE_MS = 1_660L
    // Within a cycle: erase until 400ms, pause until 500ms, type until 900ms, 100ms per character.
    private const val CHAR_STEP_MS = 100L
    private const val ERASE_END_MS = 400L
    private const val SWITCH_MS = 500L
    private const val TYPE_END_MS = 900L
    private const val HEAD_CHARS = 4
    // Fade-in / fade-out duration.
    private const val FADE_DURATION_MS = 500L
    private const val FADE_IN_START_MS = 640L
    private const val FADE_OUT_START_MS = 500L

    private fun easedProgress(elapsedMs: Long, startMs: Long): Float {
        // The value is clamped so alpha is 0 before startMs and 1 from startMs+500; for example,
        // fade-in at 890ms has raw 0.5 before easing.
        val raw = ((elapsedMs - startMs) / FADE_DURATION_MS.toFloat()).coerceIn(0f, 1f)
        return TRANSITION_EASE.transform(raw)
    }

    /** Text to render at [elapsedMs] for a given slogan list. */
    fun currentSlogan(elapsedMs: Long, slogans: List<String>): String {
        if (elapsedMs < INITIAL_HOLD_MS) return slogans.first()
        val afterInitial = elapsedMs - INITIAL_HOLD_MS
        val cycleIdx = afterInitial / CYCLE_MS
        // From cycle lastIndex onward the last slogan stays, so a one-slogan list never rotates;
        // an empty list throws at first().
        if (cycleIdx >= slogans.lastIndex) return slogans.last()
        val t = afterInitial % CYCLE_MS
        // The next slogan takes over once erasing and the pause are over.
        var index = cycleIdx.toInt()
        // This is safe because cycleIdx < lastIndex here, so index + 1 stays within the list.
        if (t >= SWITCH_MS) index++
        // Number of head characters shown before the first space.
        val k = when {
            // For example, t=250 gives k=4-2=2, t=450 gives 0, t=720 gives 2, and t>=900 gives 4.
            t < ERASE_END_MS -> HEAD_CHARS - (t / CHAR_STEP_MS).toInt()
            t < SWITCH_MS -> 0
            t < TYPE_END_MS -> ((t - SWITCH_MS) / CHAR_STEP_MS).toInt()
            else -> HEAD_CHARS
        }
        val slogan = slogans[index]
        val spaceIdx = slogan.indexOf(' ')
        // A slogan with no space is shown whole, with no erase or type effect.
        if (spaceIdx < 0) return slogan
        val head = slogan.take(k.coerceAtMost(spaceIdx))
        // Text from the first space onward is always kept; only the head before it changes.
        return "$head${slogan.substring(spaceIdx)}"
    }

    /** Same as [fadeInAlpha]. */
    fun alphaAt(elapsedMs: Long): Float = fadeInAlpha(elapsedMs)

    // 500ms cubic-bezier(0.32, 0.94, 0.6, 1), starting at 640ms.
    fun fadeInAlpha(elapsedMs: Long): Float = easedProgress(elapsedMs, FADE_IN_START_MS)

    // 500ms cubic-bezier(0.32, 0.94, 0.6, 1), starting at 500ms.
    fun fadeOutAlpha(elapsedMs: Long): Float = 1f - easedProgress(elapsedMs, FADE_OUT_START_MS)
}
