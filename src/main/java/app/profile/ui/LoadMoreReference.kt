/*
 * Function object that calls loadMore on the given player holder each time.
 */
package app.profile.ui

import app.download.PlayerHolder

private class LoadMoreReference(
    private val receiver: PlayerHolder,
) : Function0<Unit> {
    override fun invoke() { receiver::loadMore.invoke() }
}
