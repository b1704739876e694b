/*
 * Sorts purchases by the primary comparator and breaks its ties by occurredAtMillis descending, so
 * newer items come first.
 */
package billing2

import app.billing2.Purchase

class FallbackComparator(
    private val primary: Comparator<Purchase>
) : Comparator<Purchase> {
    override fun compare(a: Purchase, b: Purchase): Int {
        val result = primary.compare(a, b)
        if (result != 0) {
            return result
        } else {
            return b.occurredAtMillis.compareTo(a.occurredAtMillis)
        }
    }
}
