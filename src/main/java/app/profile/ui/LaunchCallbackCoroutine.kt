/*
 * Wraps a plain callback as a suspend invocable for use inside effects.
 */
package app.profile.ui

internal class LaunchCallbackCoroutine(
    private val callback: () -> Unit,
) { suspend operator fun invoke() { callback() } }
