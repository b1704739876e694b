/*
 * Reports a change when forced or when the settled and requested categories differ.
 */
package app.profile2

internal object SubscriptionStateComparator {
    fun isChanged(forced: Boolean, settledSub: Category, requestedSub: Category): Boolean =
        forced || settledSub != requestedSub
}
