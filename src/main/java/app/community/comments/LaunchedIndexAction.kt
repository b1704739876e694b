/*
 * Wraps a fixed index as a suspend effect block that ignores its scope and passes the index to
 * onIndex.
 */
package app.community.comments

import kotlinx.coroutines.CoroutineScope

internal class LaunchedIndexAction(
    private val onIndex: (Int) -> Unit,
    private val index: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onIndex(index)
    }
}
