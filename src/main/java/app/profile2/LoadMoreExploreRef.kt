/*
 * A zero-argument function reference whose invoke calls loadMoreExplore on its receiver. The
 * receiver must be a HomeController, otherwise the cast in invoke throws.
 */
package app.profile2

import app.home2.HomeController
import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadMoreExploreRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, HomeController::class.java, "loadMoreExplore", "loadMoreExplore()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as HomeController).loadMoreExplore()
    }
}
