package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers a class runs its coroutines on, passed in so a test can hand over its own.
 */
interface CoroutineDispatchers {
    /** Background work: parsing, merging, cache upkeep. */
    val default: CoroutineDispatcher

    /** The UI thread. */
    val main: CoroutineDispatcher
}

/** The kotlinx.coroutines dispatchers the app runs on. */
object DefaultDispatchers : CoroutineDispatchers {
    override val default: CoroutineDispatcher
        get() = Dispatchers.Default

    override val main: CoroutineDispatcher
        get() = Dispatchers.Main
}
