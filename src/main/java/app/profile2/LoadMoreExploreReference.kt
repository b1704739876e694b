/*
 * Function object forwarding each call to the controller's loadMoreExplore.
 */
package app.profile2

import app.home2.HomeController

internal class LoadMoreExploreReference(
    private val receiver: HomeController
) : () -> Unit {
    override fun invoke() {
        receiver.loadMoreExplore()
    }
}
