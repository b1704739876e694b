/*
 * Function object that calls retrySelected on the given player holder when invoked.
 */
package app.profile.ui

import app.download.PlayerHolder

private class RetrySelectedReference(
    private val receiver: PlayerHolder,
) : Function0<Unit> {
    override fun invoke() { receiver::retrySelected.invoke() }
}
